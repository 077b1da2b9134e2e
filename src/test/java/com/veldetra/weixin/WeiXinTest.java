/*
 * Tests the WeiXin plugin's login, share and pay. Each call's request makes the SDK start an entry
 * activity. The test then creates that activity to play WeChat's answer and checks the page's
 * reply. WeChatStandIn's flags choose whether sign-in is cancelled and whether a payment succeeds.
 */
package com.veldetra.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evtavio.zouke.CordovaPage;
import com.evtavio.zouke.wxapi.WXEntryActivity;
import com.evtavio.zouke.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WeChatStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeiXinTest {
    /**
     * Holds every field that execute reads for pay, so no JSONException stops the request.
     */
    private static final String ORDER = "[{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
            + "\"noncestr\":\"n1\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}]";
    private CordovaPage page;

    @Before
    public void start() {
        page = new CordovaPage();
    }

    @After
    public void stop() {
        // The flags are static, so they are reset after each test or they would carry into the
        // next one.
        WeChatStandIn.setUserCancels(false);
        WeChatStandIn.setPaid(false);
        page.close();
    }

    /** Calls the action; WeChat answers in the entry activity, which replies to the page. */
    private String answer(String action, String args, Class<? extends Activity> entry) throws Exception {
        String callbackId = page.exec("WeiXin", action, args);
        // The request shows up as a started activity, which must be the expected entry class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(entry.getName(), intent.getComponent().getClassName());
        // Creating the entry activity with that intent makes it reply through the held callback.
        Robolectric.buildActivity(entry, intent).create();
        return page.awaitReply(callbackId, 0);
    }

    @Test
    public void signInRepliesTheCodeOrUserCancelled() throws Exception {
        String reply = answer("login", "[]", WXEntryActivity.class);
        // A success carrying a string, the auth code; only that the string is non-empty is
        // checked.
        assertTrue(reply, reply.startsWith("Ss") && reply.length() > 2);
        WeChatStandIn.setUserCancels(true);
        assertEquals("Fs用户取消", answer("login", "[]", WXEntryActivity.class));
    }

    @Test
    public void shareRepliesShared() throws Exception {
        assertEquals("Ss分享成功", answer("share", "[{\"text\":\"来走客\"}]", WXEntryActivity.class));
    }

    @Test
    public void payRepliesUnpaidUnlessPaid() throws Exception {
        JSONObject unpaid = new JSONObject(answer("pay", ORDER, WXPayEntryActivity.class).substring(1));
        // Without paid set, the answer is code -2 with a cancelled message.
        assertEquals(-2, unpaid.getInt("code"));
        assertEquals("用户取消支付", unpaid.getString("msg"));
        WeChatStandIn.setPaid(true);
        // With paid set, the same order answers code 0.
        assertEquals(0, new JSONObject(answer("pay", ORDER, WXPayEntryActivity.class).substring(1)).getInt("code"));
    }
}
