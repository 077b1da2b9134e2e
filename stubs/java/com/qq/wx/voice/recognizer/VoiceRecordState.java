// Stand-in for the WeChat voice SDK's recording state.
package com.qq.wx.voice.recognizer;

public enum VoiceRecordState {
    Start,
    Complete
}
