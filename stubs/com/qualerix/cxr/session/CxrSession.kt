/*
 * Stand-in for a glasses session of the session SDK. connect checks the token and reports on the
 * main looper; takePhoto renders a JPEG of the requested size and hands it to the image callbacks;
 * customViewUpdate keeps the last content shown.
 */
package com.qualerix.cxr.session

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

data class SessionConfig(val sessionType: SessionType, val customViewContent: String)

class SessionResult<T>(val isSuccess: Boolean, val value: T?, val errorCode: SessionErrorCode)

class CxrSession internal constructor(config: SessionConfig, private val isGranted: (String) -> Boolean) {
    private val main = Handler(Looper.getMainLooper())
    private val imageCallbacks = mutableListOf<IImageCallback>()
    private val lifecycleCallbacks = mutableListOf<ISessionLifecycleCbk>()
    private var started = false

    /** The custom-view content the glasses show now. */
    var customViewContent: String = config.customViewContent
        private set

    fun addImageCallback(cb: IImageCallback) { imageCallbacks.add(cb) }

    fun addLifecycleCallback(cb: ISessionLifecycleCbk) { lifecycleCallbacks.add(cb) }

    fun connect(token: String) {
        val ok = isGranted(token)
        main.post {
            lifecycleCallbacks.toList().forEach { it.onConnectResult(ok, if (ok) SessionErrorCode.NONE else SessionErrorCode.UNAUTHORIZED) }
            if (ok) { started = true; lifecycleCallbacks.toList().forEach { it.onSessionStarted() } }
        }
    }

    fun takePhoto(width: Int, height: Int, quality: Int): SessionResult<Unit> {
        if (!started) return SessionResult(false, null, SessionErrorCode.NOT_CONNECTED)
        if (width <= 0 || height <= 0 || quality !in 0..100) return SessionResult(false, null, SessionErrorCode.INVALID_ARGUMENT)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val bytes = out.toByteArray()
        main.post { if (started) imageCallbacks.toList().forEach { it.onImageReceived(bytes) } }
        return SessionResult(true, Unit, SessionErrorCode.NONE)
    }

    fun customViewUpdate(json: String): SessionResult<Unit> {
        if (!started) return SessionResult(false, null, SessionErrorCode.NOT_CONNECTED)
        customViewContent = json
        return SessionResult(true, Unit, SessionErrorCode.NONE)
    }

    fun close() {
        if (!started) return
        started = false
        main.post { lifecycleCallbacks.toList().forEach { it.onSessionClosed(CloseReason.CLIENT_CLOSE) } }
    }
}
