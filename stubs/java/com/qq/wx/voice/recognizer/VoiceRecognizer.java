// Stand-in for the WeChat voice SDK's recognizer, a microphone and a speech service, neither of
// which is here. init refuses an empty app key and start a microphone without RECORD_AUDIO, with
// -1. What the microphone hears comes in as text through hear(), which a run calls while
// recording; it reports a volume for it. stop(), or the silent time passing after the last sound,
// hands the heard words to onGetResult, or onGetError: -301 when nothing was heard, -201 without a
// network, -1 when not recording. Every listener call comes on the main thread.
package com.qq.wx.voice.recognizer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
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
    private int silentTime;
    private final Runnable silence = this::stop;

    public static synchronized VoiceRecognizer shareInstance() {
        if (instance == null) {
            instance = new VoiceRecognizer();
        }
        return instance;
    }

    public void setSilentTime(int milliseconds) {
        silentTime = milliseconds;
    }

    // The speech service's settings; they change nothing here.
    public void setVrDomain(int domain) {
    }

    public void setResultType(int type) {
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    public int init(Context context, String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            return -1;
        }
        this.context = context.getApplicationContext();
        return 0;
    }

    public int start() {
        if (context == null || context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        recording = true;
        heard = new VoiceRecognizerResult();
        handler.postDelayed(silence, silentTime);
        handler.post(() -> listener.onGetVoiceRecordState(VoiceRecordState.Start));
        return 0;
    }

    /** What the microphone hears, as text; heard only while recording. */
    public void hear(String text) {
        if (!recording) {
            return;
        }
        heard.words.add(new VoiceRecognizerResult.Word(text));
        handler.removeCallbacks(silence);
        handler.postDelayed(silence, silentTime);
        final int volume = Math.min(100, text.length() * 10);
        handler.post(() -> listener.onVolumeChanged(volume));
    }

    public int stop() {
        if (!recording) {
            handler.post(() -> listener.onGetError(-1));
            return -1;
        }
        recording = false;
        handler.removeCallbacks(silence);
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
        handler.removeCallbacks(silence);
        context = null;
    }
}
