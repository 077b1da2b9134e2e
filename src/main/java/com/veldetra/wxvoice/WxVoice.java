/*
 * Drives a speech recognizer for a web caller through openStat: 0 means not set up, 1 means set up
 * and idle, 2 means recording. start sets the recognizer up if needed, begins recording and keeps
 * the callback open. stop ends recording; the listener methods later answer with the recognized
 * text or an error code and drop the state back to 1. close destroys the recognizer and returns
 * the state to 0, and onDestroy does the same when the recognizer is set up. Volume changes bypass
 * the callback and are pushed through PushPlugin.
 */
package com.veldetra.wxvoice;

import android.os.Environment;
import android.util.Log;

import com.plugin.push.PushPlugin;
import com.qq.wx.voice.recognizer.VoiceRecognizer;
import com.qq.wx.voice.recognizer.VoiceRecognizerListener;
import com.qq.wx.voice.recognizer.VoiceRecognizerResult;
import com.qq.wx.voice.recognizer.VoiceRecordState;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxVoice extends CordovaPlugin implements VoiceRecognizerListener {

    /**
     * Static and overwritten by every execute. stop sends no reply of its own, so a result
     * arriving after stop answers on stop's context.
     */
    public static CallbackContext curCallbackContext; //回到web端的回调
    public static String WXKEY = "YOUR_WX_APP_ID";
    private static final String SDCARD_ROOT= Environment.getExternalStorageDirectory().getAbsolutePath();
    public int openStat = 0;
    /**
     * Reused for each result: onGetResult clears it first, then fills it with the joined words.
     */
    public StringBuilder results = new StringBuilder();
    /**
     * Shared by every reply; keys are overwritten rather than the object recreated, so code and
     * msg persist until replaced.
     */
    public JSONObject callbackJson = new JSONObject();
    public String Tag = "WxVoice";

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Stays false, so every path that reaches the generic failure reply below returns false.
        boolean handled = false;
        WxVoice.curCallbackContext = callbackContext;
        if (action.equals("start")) {
            Log.d(Tag, " ----start---- ");
            try {
                // A second start during recording is refused with code -1, and the recognizer is
                // not called.
                if ( 2 == this.openStat ) {
                    callbackJson.put("code", -1);
                    callbackJson.put("msg", "正在录音");
                    curCallbackContext.error(callbackJson);
                    return handled;
                }
                // A failed start falls through to the failure reply below.
                if (0 == this.startVoiceRecognizer()) {
                    callbackJson.put("code", 0);
                    callbackJson.put("msg", "开始录音");
                    // The callback stays open: a recognizer that stops itself on silence answers
                    // here.
                    PluginResult started = new PluginResult(PluginResult.Status.OK, callbackJson);
                    started.setKeepCallback(true);
                    curCallbackContext.sendPluginResult(started);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (action.equals("stop")) {
            Log.d(Tag, " ----stop---- ");
            // No reply here; the result or error listener answers once recognition finishes.
            this.stopRecognizer();
            return true;
        }
        else if (action.equals("close")) {
            Log.d(Tag, " ----close---- ");
            // Destroys the recognizer and resets the state whatever it was, so the next start runs
            // init again.
            this.closeRecognizer();
            try {
                callbackJson.put("code", 0);
                callbackJson.put("msg", "语音接口关闭成功");
                curCallbackContext.success(callbackJson);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 未知方法或处理失败
        try {
            callbackJson.put("code", -1);
            callbackJson.put("msg", "调用方法无效");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        curCallbackContext.error(callbackJson);
        return handled;
    }

    /*
    	 * 启动语音识别
    	 */
    public int startVoiceRecognizer() {
        //开启语音
        int ret = -1;
        // From 0 the recognizer is set up and started within this same call; from 1 only start
        // runs. The state becomes 1 only when init returns 0 and 2 only when start returns 0;
        // otherwise the failing code is returned.
        if (this.openStat == 0) {
            VoiceRecognizer.shareInstance().setSilentTime(5000);
            VoiceRecognizer.shareInstance().setVrDomain(90);
            VoiceRecognizer.shareInstance().setResultType(0);
            VoiceRecognizer.shareInstance().setListener(this);

            // Example: from state 0, init returns 0 and the state becomes 1; start returns 0, the
            // state becomes 2 and 0 is returned.
            ret = VoiceRecognizer.shareInstance().init(cordova.getActivity().getApplicationContext(), WXKEY);
            Log.d(Tag, "初始化完成code -->" + String.valueOf(ret));
            if (0 == ret) {
                this.openStat = 1;
            }
        }

        if (1 == this.openStat) {
            ret = VoiceRecognizer.shareInstance().start();
            Log.d(Tag, "开始录音code ---> " + String.valueOf(ret));
            if (0 == ret) {
                this.openStat = 2;
            }
        }
        return ret;
    }

    /*
     * 关闭语音识别
     */
    public int closeRecognizer() {
        Log.d(Tag, "销毁语音识别接口");
        VoiceRecognizer.shareInstance().destroy();
        this.openStat = 0;

        return 0;
    }

    /*
     * 录音结束
     */
    public int stopRecognizer() {
        Log.d(Tag, "停止录音开始识别");
        // The state stays 2 until a listener callback sets it back to 1, so start is refused
        // meanwhile.
        VoiceRecognizer.shareInstance().stop();
        return 0;
    }

    @Override
    public void onGetError(int errorCode) {
        LOG.d(Tag, "****************语音处理出现错误，错误代码如下：");
        LOG.d(Tag, String.valueOf(errorCode));

        // The state goes back to 1, not 0: the recognizer stays initialised, so the next start
        // only calls start.
        this.openStat = 1;
        try {
            callbackJson.put("code", -1);
            String msg = "语音识别异常";
            // Only -301 and -201 get their own code and message; any other error is reported as
            // -1. All errors reach JavaScript through success, not error.
            if (errorCode == -301) {
                callbackJson.put("code", -301);
                msg = "语音过短";
            }
            else if (errorCode == -201) {
                callbackJson.put("code", -201);
                msg = "无网络";
            }
            callbackJson.put("msg", msg);
            curCallbackContext.success(this.callbackJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 语音识别结果回调方法，
     * @param result		语音识别结果
     */
    @Override
    public void onGetResult(VoiceRecognizerResult result) {
        LOG.d(Tag, "获取到语音识别结果");
        results.setLength(0);
        if (result != null && result.words != null)
        {
            int wordSize = result.words.size();
            for (int i = 0; i < wordSize; i ++)
            {
                VoiceRecognizerResult.Word word = result.words.get(i);
                if (word != null && word.text != null)
                {
                    // Spaces inside each word are removed and words are joined with no separator,
                    // so words 'ni hao' and 'shi jie' give 'nihaoshijie'. A null result or word
                    // list yields an empty string.
                    results.append(word.text.replace(" ", ""));
                }
            }
        }
        LOG.d(Tag, "识别结果----->" + this.results);
        this.openStat = 1;
        try {
            callbackJson.put("code", 0);
            callbackJson.put("msg", results);
            // A plain success ends the kept callback from start, or answers stop's context if stop
            // came later.
            curCallbackContext.success(this.callbackJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取录音状态
     */
    @Override
    public void onGetVoiceRecordState(VoiceRecordState state) {
        LOG.d(Tag, "Get Voice Record state");
    }

    /**
     * 音量变化回调
     * @param volume		音量值
     */
    @Override
    public void onVolumeChanged(int volume) {

        LOG.d(Tag, "Get Volume Changed, [%d]", volume);
        try {
            JSONObject json = new JSONObject();
            json.put("type", "voice");
            json.put("msg", String.valueOf(volume));
            // Each volume update is a separate push event with type voice and the level as a
            // string.
            PushPlugin.sendJavascript(json);
        } catch( JSONException e) {
            Log.e(Tag, "onRegistered: JSON exception");
        }
    }

    @Override
    public void onDestroy() {
        if ( this.openStat != 0 ) {
            this.closeRecognizer();
        }
    }
}
