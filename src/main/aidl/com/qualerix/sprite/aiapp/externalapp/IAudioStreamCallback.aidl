package com.qualerix.sprite.aiapp.externalapp;

interface IAudioStreamCallback {
    void onAudioReceived(in byte[] audioData, int offset, int size);
    void onAudioStreamStateChanged(boolean isStreaming);
    void onAudioError(int errorCode, String errorMessage);
}
