package com.qualerix.cxr.link.callbacks

/** App-side listener for the glasses' audio stream. */
interface IAudioStreamCbk {
    fun onAudioReceived(audioData: ByteArray?, offset: Int, size: Int)
    fun onAudioStreamStateChanged(isStreaming: Boolean)
    fun onAudioError(errorCode: Int, errorMessage: String?)
}
