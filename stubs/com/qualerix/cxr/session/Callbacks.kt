/*
 * Stand-in for the glasses session SDK: the callbacks a session reports through.
 */
package com.qualerix.cxr.session

interface IImageCallback {
    fun onImageReceived(data: ByteArray)
    fun onImageError(errorCode: SessionErrorCode, v1ErrorCode: Int, v1ErrorMessage: String?)
}

interface ISessionLifecycleCbk {
    fun onConnectResult(success: Boolean, errorCode: SessionErrorCode)
    fun onSessionStarted()
    fun onSessionPaused(reason: PausedReason)
    fun onSessionResumed()
    fun onSessionTerminating(reason: TerminatingReason, ms: Long)
    fun onSessionClosed(reason: CloseReason)
}
