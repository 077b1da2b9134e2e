package com.veldetra.wxvoice;

import static org.junit.Assert.assertEquals;

import com.evtavio.zouke.CordovaPage;
import com.qq.wx.voice.recognizer.VoiceRecognizer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxVoiceTest {
    private CordovaPage page;

    @Before
    public void start() {
        page = new CordovaPage();
    }

    @After
    public void stop() {
        page.close();
    }

    /** The reply as "S" or "F" and its JSON's code. */
    private String call(String action) throws Exception {
        String reply = page.awaitReply(page.exec("WxVoice", action, "[]"), 0);
        return reply.charAt(0) + String.valueOf(new JSONObject(reply.substring(1)).getInt("code"));
    }

    @Test
    public void stopRepliesTheWordsHeardAndTheVolumeReachesThePage() throws Exception {
        String register = page.exec("PushPlugin", "register", "[]");
        assertEquals("S0", call("start"));
        String again = page.awaitReply(page.exec("WxVoice", "start", "[]"), 0);
        assertEquals("F{\"code\":-1,\"msg\":\"正在录音\"}", again);

        VoiceRecognizer.shareInstance().hear("ni hao");
        VoiceRecognizer.shareInstance().hear("shi jie");
        String stop = page.awaitReply(page.exec("WxVoice", "stop", "[]"), 0);
        assertEquals('S', stop.charAt(0));
        JSONObject result = new JSONObject(stop.substring(1));
        assertEquals(0, result.getInt("code"));
        assertEquals("nihaoshijie", result.getString("msg"));
        assertEquals("voice", new JSONObject(page.awaitReply(register, 0).substring(1)).getString("type"));
    }

    @Test
    public void stopWithNothingHeardRepliesMinus301ThenCloseAndAnUnknownAction() throws Exception {
        assertEquals("S0", call("start"));
        assertEquals("S-301", call("stop"));
        assertEquals("S0", call("close"));
        assertEquals("F-1", call("listen"));
    }
}
