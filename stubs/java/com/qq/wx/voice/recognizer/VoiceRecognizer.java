// Stand-in for the WeChat voice SDK's recognizer, a microphone and a speech service, neither of
// which is here. What the microphone hears comes in as text through hear(), which a run calls
// while recording; it reports a volume for it. stop() hands the heard words to onGetResult, or
// onGetError: -301 when nothing was heard, -201 without a network, -1 when not recording. Every
// listener call comes on the main thread.
package com.qq.wx.voice.recognizer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class VoiceRecognizer {
    private static VoiceRecognizer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VoiceRecognizerListener listener;
    private Context context;
    private boolean recording = false;
    private VoiceRecognizerResult heard = new VoiceRecognizerResult();

    public static synchronized VoiceRecognizer shareInstance() {
        if (instance == null) {
            instance = new VoiceRecognizer();
        }
        return instance;
    }

    // The speech service's settings; they change nothing here.
    public void setSilentTime(int milliseconds) {
    }

    public void setVrDomain(int domain) {
    }

    public void setResultType(int type) {
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    public int init(Context context, String appKey) {
        this.context = context.getApplicationContext();
        return 0;
    }

    public int start() {
        if (context == null) {
            return -1;
        }
        recording = true;
        heard = new VoiceRecognizerResult();
        handler.post(() -> listener.onGetVoiceRecordState(VoiceRecordState.Start));
        return 0;
    }

    /** What the microphone hears, as text; heard only while recording. */
    public void hear(String text) {
        if (!recording) {
            return;
        }
        heard.words.add(new VoiceRecognizerResult.Word(text));
        final int volume = Math.min(100, text.length() * 10);
        handler.post(() -> listener.onVolumeChanged(volume));
    }

    public int stop() {
        if (!recording) {
            handler.post(() -> listener.onGetError(-1));
            return -1;
        }
        recording = false;
        final VoiceRecognizerResult result = heard;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        handler.post(() -> {
            listener.onGetVoiceRecordState(VoiceRecordState.Complete);
            if (network == null || !network.isConnected()) {
                listener.onGetError(-201);
            } else if (result.words.isEmpty()) {
                listener.onGetError(-301);
            } else {
                listener.onGetResult(result);
            }
        });
        return 0;
    }

    public void destroy() {
        recording = false;
        context = null;
    }
}
