/*
 * Stand-in for the AI app's media-stream service (the host app that commands the glasses; it is
 * not rebuilt here). It binds only for a request that carries a token and a package, keeps the
 * custom view, icons, installed and running glass apps, brightness and volume, and answers
 * through the registered callbacks on the calling thread: audio streams one silent buffer, a
 * photo is a JPEG of the requested size, and a custom command is echoed back.
 */
package com.qualerix.sprite.aiapp

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.qualerix.sprite.aiapp.externalapp.IAiEventCallback
import com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback
import com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback
import com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback
import com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback
import com.qualerix.sprite.aiapp.externalapp.IMediaStreamService
import java.io.ByteArrayOutputStream

class MediaStreamService : Service() {
    companion object {
        const val LAUNCHER = "com.qualerix.os.sprite.launcher"
        const val ERROR_INVALID = 1
        const val ERROR_NOT_OPEN = 2
        /** 20 ms of 16 kHz mono 16-bit PCM. */
        private const val AUDIO_BUFFER = 640
    }

    private val deviceCallbacks = mutableListOf<IDeviceStatusCallback>()
    private val audioCallbacks = mutableListOf<IAudioStreamCallback>()
    private val imageCallbacks = mutableListOf<IImageStreamCallback>()
    private val customViewCallbacks = mutableListOf<ICustomViewCallback>()
    private val customCmdCallbacks = mutableListOf<ICustomCmdCallback>()
    private val aiCallbacks = mutableListOf<IAiEventCallback>()

    private val installed = mutableSetOf<String>()
    private var running: String? = null
    private var streaming = false
    private var customView: String? = null
    private var icons: String? = null
    private var brightness = 8
    private var volume = 8
    private var sdkVersion = 0

    override fun onBind(intent: Intent): IBinder? {
        val token = intent.getStringExtra("auth_token")
        val pkg = intent.getStringExtra("auth_package")
        return if (token.isNullOrEmpty() || pkg.isNullOrEmpty()) null else binder
    }

    private fun <T> register(list: MutableList<T>, cb: T?): Boolean = cb != null && synchronized(list) { cb !in list && list.add(cb) }

    private fun <T> unregister(list: MutableList<T>, cb: T?): Boolean = synchronized(list) { list.remove(cb) }

    private fun <T> each(list: MutableList<T>, action: (T) -> Unit) = synchronized(list) { list.toList() }.forEach(action)

    private val binder = object : IMediaStreamService.Stub() {
        override fun registerDeviceStatusCallback(callback: IDeviceStatusCallback?) = register(deviceCallbacks, callback)
        override fun unregisterDeviceStatusCallback(callback: IDeviceStatusCallback?) = unregister(deviceCallbacks, callback)
        override fun registerAudioCallback(callback: IAudioStreamCallback?) = register(audioCallbacks, callback)
        override fun unregisterAudioCallback(callback: IAudioStreamCallback?) = unregister(audioCallbacks, callback)
        override fun registerImageCallback(callback: IImageStreamCallback?) = register(imageCallbacks, callback)
        override fun unregisterImageCallback(callback: IImageStreamCallback?) = unregister(imageCallbacks, callback)
        override fun registerCustomViewCallback(callback: ICustomViewCallback?) = register(customViewCallbacks, callback)
        override fun unregisterCustomViewCallback(callback: ICustomViewCallback?) = unregister(customViewCallbacks, callback)
        override fun registerCustomCmdCallback(callback: ICustomCmdCallback?) = register(customCmdCallbacks, callback)
        override fun unregisterCustomCmdCallback(callback: ICustomCmdCallback?) = unregister(customCmdCallbacks, callback)
        override fun registAiEventCallback(callback: IAiEventCallback?) = register(aiCallbacks, callback)
        override fun unregistAiEventCallback(callback: IAiEventCallback?) = unregister(aiCallbacks, callback)

        override fun startAudioStream(codec: Int): Boolean {
            if (streaming) return false
            streaming = true
            each(audioCallbacks) { it.onAudioStreamStateChanged(true) }
            val silence = ByteArray(AUDIO_BUFFER)
            each(audioCallbacks) { it.onAudioReceived(silence, 0, silence.size) }
            return true
        }

        override fun stopAudioStream(): Boolean {
            if (!streaming) return false
            streaming = false
            each(audioCallbacks) { it.onAudioStreamStateChanged(false) }
            return true
        }

        override fun takePhoto(width: Int, height: Int, quality: Int): Boolean {
            if (width <= 0 || height <= 0 || quality !in 0..100) {
                each(imageCallbacks) { it.onImageError(ERROR_INVALID, "bad photo size or quality") }
                return false
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.GRAY)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            each(imageCallbacks) { it.onImageReceived(bytes) }
            return true
        }

        override fun sendCustomCmd(cmd: String?, payload: ByteArray?): Int {
            if (cmd.isNullOrEmpty()) return -1
            each(customCmdCallbacks) { it.onCustomCmdResult(cmd, payload) }
            return 0
        }

        override fun sendCustomCmdStream(cmd: String?, payload: ByteArray?, stream: ByteArray?): Int {
            if (cmd.isNullOrEmpty()) return -1
            each(customCmdCallbacks) { it.onCustomCmdResult(cmd, (payload ?: ByteArray(0)) + (stream ?: ByteArray(0))) }
            return 0
        }

        override fun interruptAiWake(isInterrupt: Boolean): Boolean {
            each(aiCallbacks) { it.onInterruptAiWake(isInterrupt) }
            return true
        }

        override fun openApp(packageName: String?, activityName: String?, callback: IGlassAppCallback?) {
            val ok = packageName != null && packageName in installed
            if (ok) running = packageName
            callback?.onOpenAppResult(ok)
            if (ok) each(aiCallbacks) { it.onGlassAppResumeChange(packageName, activityName) }
        }

        override fun stopApp(packageName: String?, callback: IGlassAppCallback?) {
            val ok = packageName != null && packageName == running
            if (ok) running = null
            callback?.onStopAppResult(ok)
            if (ok) each(aiCallbacks) { it.onGlassAppResumeChange(LAUNCHER, null) }
        }

        /** The stand-in takes the package name from the APK's file name, without ".apk". */
        override fun uploadAndInstallApk(fileName: String?, fd: ParcelFileDescriptor?, callback: IGlassAppCallback?) {
            val size = fd?.let { ParcelFileDescriptor.AutoCloseInputStream(it).use { s -> s.readBytes().size } } ?: 0
            val ok = !fileName.isNullOrEmpty() && fileName.endsWith(".apk") && size > 0
            if (ok) installed.add(fileName!!.removeSuffix(".apk"))
            callback?.onInstallAppResult(ok)
        }

        override fun uninstallApp(packageName: String?, callback: IGlassAppCallback?) {
            val ok = installed.remove(packageName)
            if (ok && running == packageName) running = null
            callback?.onUnInstallAppResult(ok)
        }

        override fun queryGlassAppInstalled(packageName: String?, callback: IGlassAppCallback?) {
            callback?.onQueryAppResult(packageName, packageName in installed)
        }

        override fun getServiceVersion() = "1.0"
        override fun getServiceVersionCode() = 1

        override fun sendSdkVersion(version: Int) {
            sdkVersion = version
        }

        override fun sendExit(playSound: Boolean): Boolean {
            each(aiCallbacks) { it.onAiExit() }
            return true
        }

        override fun getDeviceInfo(): String {
            val json = "{\"screenOn\":true,\"brightness\":$brightness,\"volume\":$volume}"
            each(deviceCallbacks) { it.onDeviceInfoNotifiy(json) }
            return json
        }

        override fun getWearingSwitch() = true
        override fun isDeviceConnected() = true

        override fun setBrightness(value: Int): Boolean {
            if (value !in 0..15) return false
            brightness = value
            return true
        }

        override fun setVolume(value: Int): Boolean {
            if (value !in 0..15) return false
            volume = value
            return true
        }

        override fun openCustomView(viewData: String?): Boolean {
            if (viewData.isNullOrBlank()) {
                each(customViewCallbacks) { it.onCustomViewError(ERROR_INVALID, "empty view") }
                return false
            }
            customView = viewData
            each(customViewCallbacks) { it.onCustomViewOpened() }
            return true
        }

        override fun updateCustomView(viewData: String?): Boolean {
            if (customView == null || viewData.isNullOrBlank()) {
                each(customViewCallbacks) { it.onCustomViewError(ERROR_NOT_OPEN, "no open view or empty update") }
                return false
            }
            customView = viewData
            each(customViewCallbacks) { it.onCustomViewUpdated() }
            return true
        }

        override fun setIcons(iconData: String?): Boolean {
            if (iconData.isNullOrBlank()) return false
            icons = iconData
            each(customViewCallbacks) { it.onCustomViewIconsSent() }
            return true
        }

        override fun closeCustomView(): Boolean {
            if (customView == null) return false
            customView = null
            each(customViewCallbacks) { it.onCustomViewClosed() }
            return true
        }

        override fun getCurrentCustomViewData() = customView
        override fun getCurrentIcons() = icons
        override fun isCustomViewOpened() = customView != null
    }
}
