/*
 * Drives the WxVoice plugin through a CordovaPage under Robolectric, with the VoiceRecognizer from
 * stubs, whose hear() plays the microphone's part. Each test sends actions with page.exec, waits
 * with page.awaitReply, and feeds words to the stub's single shared instance, so they reach
 * whatever recording the plugin started. A reply is a status letter, S or F, followed by JSON with
 * a code and usually a msg.
 */
package com.veldetra.wxvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.evtavio.zouke.CordovaPage;
import com.qq.wx.voice.recognizer.VoiceRecognizer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WxVoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CordovaPage page;

    @Before
    public void start() {
        // Granted before each test because the recognizer's start returns -1 without it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page = new CordovaPage();
    }

    @After
    public void stop() {
        page.close();
    }

    /** The reply as "S" or "F" and its JSON's code. */
    private String call(String action) throws Exception {
        // Index 0 waits for the first reply to that exec; the silence test uses 1 for the second.
        String reply = page.awaitReply(page.exec("WxVoice", action, "[]"), 0);
        // For example, S{"code":0} gives "S0" and F{"code":-1,...} gives "F-1".
        return reply.charAt(0) + String.valueOf(new JSONObject(reply.substring(1)).getInt("code"));
    }

    @Test
    public void stopRepliesTheWordsHeardAndTheVolumeReachesThePage() throws Exception {
        // Registered first and awaited only at the end, so the volume event sent while words are
        // heard can arrive on this callback.
        String register = page.exec("PushPlugin", "register", "[]");
        assertEquals("S0", call("start"));
        String again = page.awaitReply(page.exec("WxVoice", "start", "[]"), 0);
        assertEquals("F{\"code\":-1,\"msg\":\"正在录音\"}", again);

        // Each hear adds a word and resets the silence timer; the stop reply joins "ni hao" and
        // "shi jie" without spaces as "nihaoshijie".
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
        // With nothing heard the recognizer reports -301, yet the status is still S.
        assertEquals("S-301", call("stop"));
        assertEquals("S0", call("close"));
        assertEquals("F-1", call("listen"));
    }

    @Test
    public void aRecognizerThatStopsOnSilenceAnswersTheStart() throws Exception {
        String start = page.exec("WxVoice", "start", "[]");
        assertEquals('S', page.awaitReply(start, 0).charAt(0));
        VoiceRecognizer.shareInstance().hear("ni hao");
        // This relies on the silent time WxVoice sets being at most six seconds; stop then answers
        // on the start callback as its second reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("nihao", new JSONObject(page.awaitReply(start, 1).substring(1)).getString("msg"));
    }

    @Test
    public void aFailedStartIsAnErrorAndTheNextStartTriesAgain() throws Exception {
        String key = WxVoice.WXKEY;
        // An empty key makes the recognizer's init return -1; the key is put back before the
        // permission check.
        WxVoice.WXKEY = "";
        assertEquals("F-1", call("start"));
        WxVoice.WXKEY = key;
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("F-1", call("start"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A failed start leaves nothing behind that blocks the next one.
        assertEquals("S0", call("start"));
    }
}
