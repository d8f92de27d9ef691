/*
 * Binds to an AIDL media-stream service in another app and exposes it as a client API for the
 * glasses: audio streaming, photos, custom commands, custom views, installing and launching a
 * glass app, and device settings. connect(token) only requests the bind; onServiceConnected then
 * caches the interface, sends the SDK version, registers six Stub callback objects and reports the
 * link and session as available. Events from the service arrive on those Stub objects, which
 * forward them to the app-supplied *Cbk listeners and update sessionState. Call setCXRLinkCbk
 * before connect, and configCXRSession before any session-gated call, because checkSessionType
 * rejects everything while sessionType is NONE. Both disconnect paths reset the session type.
 */
package com.qualerix.sprite.aiapp.externalapp.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log
import com.google.gson.Gson
import com.qualerix.cxr.Caps
import com.qualerix.cxr.link.callbacks.IAudioStreamCbk
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.callbacks.ICXRSessionCbk
import com.qualerix.cxr.link.callbacks.ICustomCmdCbk
import com.qualerix.cxr.link.callbacks.ICustomViewCbk
import com.qualerix.cxr.link.callbacks.IGlassAppCbk
import com.qualerix.cxr.link.callbacks.IImageStreamCbk
import com.qualerix.cxr.link.utils.CxrDefs
import com.qualerix.cxr.link.utils.GlassInfo
import com.qualerix.sprite.aiapp.externalapp.IAiEventCallback
import com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback
import com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback
import com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback
import com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback
import com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback
import com.qualerix.sprite.aiapp.externalapp.IMediaStreamService
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import java.io.File

/**
 * The context is used to bind and unbind the service and to supply the caller's package name,
 * which is sent to the service together with the token.
 */
class ExternalAppClient(private val context: Context) {
    companion object {
        // 自定义命令常量
        private const val CMD_DEV = "Dev"
        private const val CMD_MED = "Med"
        private const val CMD_OTA = "Ota"
        private const val CMD_AI = "Ai"
        private const val CMD_NTF = "Ntf"
        private const val CMD_NAV = "Nav"
        private const val CMD_SYS = "Sys"
        private const val CMD_ARTC = "ARTC"
        private const val CMD_TRANS = "Trans"
        private const val CMD_PAY = "Pay"
        private const val CMD_SETTINGS = "Settings"
        private const val CMD_CUSTOM_VIEW = "Custom_View"
        private const val CMD_SCHEDULE = "Schedule"
        private const val CMD_MEMO = "Memo"
        /**
         * Shared log tag for every message in this class.
         */
        private const val Tag = "CXRLink"
        /**
         * Kept as text but sent as an Int by toInt() in onServiceConnected (here 112). It must
         * stay numeric, or NumberFormatException is thrown there before any callback is
         * registered.
         */
        private const val SDK_VERSION = "112"
        // 场景常量
        private const val SCENE_AUDIO_RECORD = "audioRecordRunning"
        private const val SCENE_BRIGHTNESS = "brightnessRunning"
        private const val SCENE_NAVIGATION = "navigationRunning"
        private const val SCENE_NOTES = "notesRunning"
        private const val SCENE_PHONE_CALL = "phoneCallRunning"
        private const val SCENE_TRANSLATE = "translateRunning"
        private const val SCENE_VIDEO_RECORD = "videoRecordRunning"
        private const val SCENE_WORD_TIPS = "wordTipsRunning"
        private const val SCENE_PAYMENT = "paymentRunning"
        private const val SCENE_CITY_GUIDE = "cityGuideRunning"
        private const val SCENE_OTA = "otaRunning"
        private const val SCENE_LIVE_BROADCAST = "liveBroadcastRunning"
        private const val SCENE_ACCESSIBILITY = "accessibilityRunning"
        private const val SCENE_CAMERA_PAGE = "cameraPageRunning"

        /**
         * Runs once, when the class is first loaded. A missing native library is logged and
         * swallowed, so the client can still be constructed.
         */
        init {
            try {
                System.loadLibrary("cxr-sock-proto-jni")
            } catch (e: UnsatisfiedLinkError) {
                // Library not found - native methods will not be available
                Log.e(Tag, "Failed to load cxr-sock-proto-jni", e)
            }
        }
    }

    // AIDL接口实例
    private var mediaStreamService: IMediaStreamService? = null

    // 回调接口
    private lateinit var cxrlCbk: ICXRLinkCbk
    /**
     * App-facing listeners, null until their setters run. The audio forwarders and most
     * custom-view forwarders dereference with !!, so those listeners must be set before the
     * service emits the matching events.
     */
    private var audioStreamCbk: IAudioStreamCbk? = null
    private var imageStreamCbk: IImageStreamCbk? = null
    private var customCmdCbk: ICustomCmdCbk? = null
    private var customViewCbk: ICustomViewCbk? = null
    private var sessionCbk: ICXRSessionCbk? = null
    private var glassAppCbk: IGlassAppCbk? = null

    /**
     * Reserved command names. Both sendCustomCmd overloads return -1 for a cmd that exactly equals
     * one of these (case-sensitive), so "Ai" is refused and "ai" is sent.
     */
    private val customCmds = arrayOf(
        CMD_DEV,
        CMD_MED,
        CMD_OTA,
        CMD_AI,
        CMD_NTF,
        CMD_NAV,
        CMD_SYS,
        CMD_ARTC,
        CMD_TRANS,
        CMD_PAY,
        CMD_SETTINGS,
        CMD_CUSTOM_VIEW,
        CMD_SCHEDULE,
        CMD_MEMO
    )

    /**
     * onCurrentScenesNotify treats a notification as a takeover when its text contains any of
     * these codes.
     */
    private val runningScenes = arrayOf(
        SCENE_AUDIO_RECORD, SCENE_BRIGHTNESS, SCENE_NAVIGATION,
        SCENE_NOTES, SCENE_PHONE_CALL, SCENE_TRANSLATE,
        SCENE_VIDEO_RECORD, SCENE_WORD_TIPS, SCENE_PAYMENT,
        SCENE_CITY_GUIDE, SCENE_OTA, SCENE_LIVE_BROADCAST,
        SCENE_ACCESSIBILITY, SCENE_CAMERA_PAGE
    )

    /**
     * Starts as a default GlassInfo, so the first device report is compared against the default
     * screenOn. Each parsed report then replaces it.
     */
    private var glassInfo: GlassInfo? = GlassInfo()
    /**
     * Set true only in onServiceConnected and false on either disconnect path. disconnect()
     * unbinds only while it is true.
     */
    private var connected = false

    /**
     * NONE until configCXRSession succeeds. checkSessionType reads it to gate audio, photo,
     * custom-command, glass-app and custom-view calls.
     */
    private var sessionType = CxrDefs.CXRSessionType.NONE
    /**
     * Makes configCXRSession one-shot. A second configuration is refused until a disconnect clears
     * this flag.
     */
    private var sessionTypeSet = false
    /**
     * Package from the configured session. It is the target for open, stop, uninstall and query,
     * and it identifies the custom app in resume events.
     */
    private var glassAppPackage = ""
    /**
     * Only tracked and reported to sessionCbk and getCXRSessionState. No method here reads it to
     * gate a call.
     */
    private var sessionState = CxrDefs.CXRSessionState.SessionUnavailable

    // 服务连接
    private val serviceConnection = object : ServiceConnection {
        // Order matters here: cache the interface, mark connected, send the SDK version, register
        // the callbacks, and only then notify cxrlCbk and sessionCbk, so listeners see a link that
        // is already wired.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mediaStreamService = IMediaStreamService.Stub.asInterface(service)
            connected = true
            Log.d(Tag, "-cxrl-- onServiceConnected from client ver $SDK_VERSION")
            // Sent before any registration. sendSdkVersion returns early when the interface came
            // back null.
            sendSdkVersion(SDK_VERSION.toInt()) //发送SDK版本
            try {
                // Each registration has its own try, so a RemoteException in one does not skip the
                // rest. The Elvis turns a null service into a logged false.
                val ret: Boolean = mediaStreamService?.registerDeviceStatusCallback(glassStatusCallback) ?: false
                Log.d(Tag, "cxrl--注册设备蓝牙状态回调---:$ret")
            } catch (e: RemoteException) {
                Log.e(Tag, "cxrl--注册设备蓝牙状态回调失败", e)
            }

            try {
                val ret: Boolean = mediaStreamService?.registerAudioCallback(audioStreamCallback) ?: false
                Log.d(Tag, "cxrl--注册音频流回调---:$ret")
            } catch (e: RemoteException) {
                Log.e(Tag, "cxrl--注册音频流回调失败", e)
            }

            try {
                val ret = mediaStreamService?.registerImageCallback(imageCallback) ?: false
                Log.d(Tag, "cxrl--注册图像流回调:$ret")
            } catch (e: RemoteException) {
                Log.e(Tag, "cxrl--注册图像流回调失败", e)
            }

            try {
                val result = mediaStreamService?.registerCustomViewCallback(customViewCallback) ?: false
                Log.i(Tag, "registerCustomViewCallback mediaStreamService=${mediaStreamService != null}, result=$result")
            } catch (e: RemoteException) {
                Log.e(Tag, "registerCustomViewCallback failed", e)
            }

            try {
                val ret: Boolean = mediaStreamService?.registerCustomCmdCallback(customCmdCallback) ?: false
                Log.d(Tag, "cxrl--注册自定义命令回调---:$ret")
            } catch (e: RemoteException) {
                Log.e(Tag, "cxrl--注册自定义命令回调失败", e)
            }

            try {
                // The Elvis branch logs only when mediaStreamService is null. This block catches
                // any Throwable, while the others catch only RemoteException.
                mediaStreamService?.registAiEventCallback(aiEventCallback)
                    ?: Log.e(Tag, "cxrl -- registerAiEventCallback服务为空")
            } catch (throwable: Throwable) {
                Log.e(Tag, "cxrl--注册aiEvent回调失败", throwable)
            }

            Log.d(Tag, "-cxrl--registerCallback")
            // cxrlCbk is lateinit. If setCXRLinkCbk was never called, this throws
            // UninitializedPropertyAccessException.
            cxrlCbk.onCXRLConnected(connected)

            sessionState = CxrDefs.CXRSessionState.SessionAvailable
            sessionCbk?.onSessionAvailable(CxrDefs.CXRSessionReason.SESSION_LINK_CONNECT)
        }

        // Android calls this when the service process goes away, not after unbindService. It
        // clears connected and the session type, so configCXRSession must run again after a
        // reconnect.
        override fun onServiceDisconnected(name: ComponentName?) {
            mediaStreamService = null
            connected = false
            Log.d(Tag, "-cxrl-- onServiceDisconnected")
            cxrlCbk.onCXRLConnected(connected)

            //断开后，session type需要init
            sessionTypeSet = false
            sessionType = CxrDefs.CXRSessionType.NONE

            try {
                mediaStreamService?.unregisterAudioCallback(audioStreamCallback)
            } catch (e: RemoteException) {
                Log.e(Tag, "un注册音频流回调失败", e)
            }

            try {
                mediaStreamService?.unregisterImageCallback(imageCallback)
            } catch (e: RemoteException) {
                Log.e(Tag, "un注册图像流回调失败", e)
            }

            try {
                mediaStreamService?.unregisterCustomViewCallback(customViewCallback)
            } catch (e: RemoteException) {
                Log.e(Tag, "取消注册自定义视图回调失败", e)
            }

            try {
                mediaStreamService?.unregisterCustomCmdCallback(customCmdCallback)
            } catch (e: RemoteException) {
                Log.e(Tag, "取消注册自定义命令回调失败", e)
            }

            try {
                mediaStreamService?.unregisterDeviceStatusCallback(glassStatusCallback)
            } catch (e: RemoteException) {
                Log.e(Tag, "取消注册设备蓝牙状态回调失败", e)
            }

            try {
                mediaStreamService?.unregistAiEventCallback(aiEventCallback)
                    ?: Log.e(Tag, "cxrl -- unregisterAiEventCallback服务为空")
            } catch (throwable: Throwable) {
                Log.e(Tag, "cxrl--反注册aiEvent回调失败", throwable)
            }

            // Losing the link always ends the session, whatever state it was in.
            sessionState = CxrDefs.CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_LINK_DISCONNECT)
        }

        // Only logs. The connection fields and session state are left as they are.
        override fun onBindingDied(name: ComponentName?) {
            Log.w(Tag, "-cxrl-- onBindingDied")
        }
    }

    // 音频监听
    private val audioStreamCallback = object : IAudioStreamCallback.Stub() {
        // Forwards the buffer with its offset and size unchanged, so the listener must read only
        // that range of audioData.
        override fun onAudioReceived(audioData: ByteArray?, offset: Int, size: Int) {
            audioStreamCbk!!.onAudioReceived(audioData, offset, size)
        }

        override fun onAudioStreamStateChanged(isStreaming: Boolean) {
            Log.i(Tag, "cxrl--onAudioStreamStateChanged")
            audioStreamCbk!!.onAudioStreamStateChanged(isStreaming)
        }

        override fun onAudioError(errorCode: Int, errorMessage: String?) {
            Log.i(Tag, "cxrl--onAudioError")
            audioStreamCbk!!.onAudioError(errorCode, errorMessage)
        }

    }

    //图像监听
    private val imageCallback = object : IImageStreamCallback.Stub() {

        // Image events use safe calls, so they are dropped silently when no image listener is set.
        override fun onImageReceived(bytes: ByteArray?) {
            Log.i(Tag, "cxrl--onImageReceived")
            imageStreamCbk?.onImageReceived(bytes)
        }

        override fun onImageError(errorCode: Int, errorMessage: String?) {
            Log.i(Tag, "cxrl--onImageError")
            imageStreamCbk?.onImageError(errorCode, errorMessage)
        }

    }

    //自定义命令监听
    private val customCmdCallback = object : ICustomCmdCallback.Stub() {
        // Results for any custom command, including reserved ones, pass through to the listener
        // when it is set.
        override fun onCustomCmdResult(cmd: String?, payload: ByteArray?) {
            customCmdCbk?.onCustomCmdResult(cmd, payload)
        }
    }

    //自定义视图监听
    private val customViewCallback = object : ICustomViewCallback.Stub() {
        // The listener is told first, then the session moves to SessionStart with reason
        // SESSION_GLASS_READY.
        override fun onCustomViewOpened() {
            Log.i(Tag, "cxrl--onCustomViewOpened")
            customViewCbk!!.onCustomViewOpened()

            sessionState = CxrDefs.CXRSessionState.SessionStart
            sessionCbk?.onSessionStart(CxrDefs.CXRSessionReason.SESSION_GLASS_READY)
        }

        override fun onCustomViewClosed() {
            Log.i(Tag, "cxrl-- onCustomViewClosed, iCustomViewCbk=${customViewCbk != null}")
            // This is the only custom-view forwarder that checks for null. When the listener is
            // missing, the session state also stays unchanged.
            if (customViewCbk == null) {
                Log.e(Tag, "cxrl-- ABORT: iCustomViewCbk is null")
                return
            }
            customViewCbk!!.onCustomViewClosed()
            sessionState = CxrDefs.CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_GLASS_IDLE)
        }

        override fun onCustomViewIconsSent() {
            Log.i(Tag, "cxrl--onCustomViewIconsSent")
            customViewCbk!!.onCustomViewIconsSent()
        }

        override fun onCustomViewUpdated() {
            customViewCbk!!.onCustomViewUpdated()
        }

        override fun onCustomViewError(errorCode: Int, errorMessage: String?) {
            Log.i(Tag, "cxrl--onCustomViewError")
            customViewCbk!!.onCustomViewError(errorCode, errorMessage)
        }
    }

    //第三方应用监听
    private val glassAppCallback = object : IGlassAppCallback.Stub() {
        // Results are forwarded null-safely. appStart, appStop, appUploadAndInstall, appUninstall
        // and appIsInstalled also call these methods locally to report failures.
        override fun onInstallAppResult(succ: Boolean) {
            Log.i(Tag, "cxrl--onInstallAppResult:$succ")
            glassAppCbk?.onInstallAppResult(succ)
        }

        override fun onUnInstallAppResult(succ: Boolean) {
            Log.i(Tag, "cxrl--onUnInstallAppResult:$succ")
            glassAppCbk?.onUnInstallAppResult(succ)
        }

        override fun onOpenAppResult(succ: Boolean) {
            Log.i(Tag, "cxrl--onOpenAppResult:$succ")
            glassAppCbk?.onOpenAppResult(succ)

            // Only a successful open starts the session. A failed open leaves sessionState
            // untouched.
            if (succ) {
                sessionState = CxrDefs.CXRSessionState.SessionStart
                sessionCbk?.onSessionStart(CxrDefs.CXRSessionReason.SESSION_GLASS_READY)
            }
        }

        override fun onStopAppResult(succ: Boolean) {
            Log.i(Tag, "cxrl--onStopAppResult:$succ")
            glassAppCbk?.onStopAppResult(succ)

            //成功关闭，App状态还原为 无状态
            if (succ) {
                // Only a successful stop makes the session unavailable, with reason
                // SESSION_GLASS_IDLE.
                sessionState = CxrDefs.CXRSessionState.SessionUnavailable
                sessionCbk?.onSessionUnavailable(CxrDefs.CXRSessionReason.SESSION_GLASS_IDLE)
            }
        }

        // pkgName is only logged. The app listener receives just the installed flag.
        override fun onQueryAppResult(pkgName: String?, installed: Boolean) {
            Log.i(Tag, "cxrl--onQueryAppResult:$pkgName , install:$installed")
            glassAppCbk?.onQueryAppResult(installed)
        }
    }

    private val aiEventCallback = object : IAiEventCallback.Stub() {
        // Pressing the AI key pauses the session with reason SESSION_AI_START. onAiKeyUp does
        // nothing, and onAiExit does not resume the session.
        override fun onAiKeyDown() {
            Log.i(Tag, "cxrl--onAiKeyDown")
            cxrlCbk.onGlassAiAssistStart()

            sessionState = CxrDefs.CXRSessionState.SessionPause
            sessionCbk?.onSessionPause(CxrDefs.CXRSessionReason.SESSION_AI_START)
        }

        override fun onAiKeyUp() {}
        override fun onAiExit() {
            Log.i(Tag, "cxrl--onAiExit")
            cxrlCbk.onGlassAiAssistStop()
        }

        /**
         * Called when the glass application resume state changes.
         * @param packageName The package name.
         * @param activityName The activity name.
         */
        override fun onGlassAppResumeChange(packageName: String?, activityName: String?) {
            Log.i(Tag, "cxrl--onGlassAppResumeChange:$packageName")
            // The comparison is case-sensitive. A null packageName gives false through Kotlin's
            // nullable String.equals.
            val isCustomApp = packageName.equals(glassAppPackage, false)
            if (isCustomApp) {
                glassAppCbk?.onGlassAppResume(true)
            } else {
                glassAppCbk?.onGlassAppResume(false)
                // Only this exact launcher package triggers onGlassLauncherResume. Any other
                // non-custom package just reports false.
                if (packageName == "com.qualerix.os.sprite.launcher") {
                    Log.i(Tag, "cxrl-- Glass Launcher resume, notifying")
                    cxrlCbk.onGlassLauncherResume()
                }
            }
        }

        /**
         * Called when the AI wake state changes.
         * @param isInterrupt true if the AI wake is interrupted, false otherwise.
         */
        override fun onInterruptAiWake(isInterrupt: Boolean) {
            Log.i(Tag, "cxrl--onInterruptAiWake:$isInterrupt")
            cxrlCbk.onGlassAiInterrupt(isInterrupt)
        }
    }

    //眼镜蓝牙状态监听
    private val glassStatusCallback = object : IDeviceStatusCallback.Stub() {
        // Bluetooth link changes of the glasses go straight to cxrlCbk, with no permission check.
        override fun onDeviceConnectChanged(isConnect: Boolean) {
            Log.i(Tag, "cxrl-- onDeviceBTConnectChanged isCONN:$isConnect")
            cxrlCbk.onGlassBtConnected(isConnect)
        }

        // The link is reported as down first, then disconnect() unbinds, but only if connected is
        // still true.
        override fun onDisconnectByServer() {
            Log.d(Tag, "-cxrl-- onDisconnectByServer")
            cxrlCbk.onCXRLConnected(false)
            disconnect()
        }

        override fun onWearingStatusNotify(isWearing: Boolean) {
            Log.i(Tag, "cxrl-- onWearingStatusNotify:$isWearing")
            // Without DEVICE_MANAGE, wearing-status events are dropped and the app is not told.
            if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) {
                Log.e(Tag, "No GlassPermission DEVICE_MANAGE")
                return
            }
            cxrlCbk.onGlassWearingStatus(isWearing)
        }


        override fun onCurrentScenesNotify(scenes: String?) {
            // Null or empty scene text is ignored, so the session state is unchanged.
            if (scenes.isNullOrEmpty()) {
                Log.i(Tag, "cxrl-- onCurrentScenesNotify: isNullOrEmpty ${scenes?.length}")
                return
            }
            // 使用全局定义的 runningScenes 数组
            var handled = false
            // Stops at the first hit. For example, "x,navigationRunning" matches SCENE_NAVIGATION
            // and the later codes are not checked.
            for (sceneCode in runningScenes) {
                if (scenes.contains(sceneCode)) {
                    handled = true
                    break
                }
            }

            if (!handled) {
                Log.i(Tag, "cxrl-- ignore onCurrentScenesNotify:$scenes")
                return
            }

            Log.i(Tag, "cxrl-- onCurrentScenesNotify SESSION_SCENE_TAKEOVER:$scenes")
            // Any matching scene ends the session with reason SESSION_SCENE_TAKEOVER.
            sessionState = CxrDefs.CXRSessionState.SessionUnavailable
            sessionCbk?.onSessionUnavailable(
                CxrDefs.CXRSessionReason.SESSION_SCENE_TAKEOVER
            )
        }

        override fun onDeviceInfoNotifiy(infoJson: String?) {
            Log.i(Tag, "cxrl-- onDeviceInfoNotifiy")
            if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) {
                Log.e(Tag, "No GlassPermission DEVICE_MANAGE")
                return
            }
            if (infoJson != null) {
                // Gson parses the JSON into a GlassInfo, which is forwarded before it is compared
                // with the previous report.
                val info = Gson().fromJson(infoJson, GlassInfo::class.java)
                cxrlCbk.onGlassDeviceInfo(info)
                // Only an on-to-off change pauses the session. For example, previous screenOn=true
                // and new screenOn=false pauses it, while true to true, false to false, or false
                // to true leave it unchanged.
                if (glassInfo != null && glassInfo!!.screenOn && !info.screenOn) {
                    Log.i(Tag, "cxrl--  glassInfo screenOn to off...")
                    sessionState = CxrDefs.CXRSessionState.SessionPause
                    sessionCbk?.onSessionPause(CxrDefs.CXRSessionReason.SESSION_SCREEN_OFF)
                }
                // Qualified with this@ because this runs inside the callback object. The stored
                // report is the baseline for the next comparison.
                this@ExternalAppClient.glassInfo = info
            }
        }
    }

    //第三方应用状态监听
    fun setCXRGlassAppCbk(cbk: IGlassAppCbk) {
        this.glassAppCbk = cbk
    }

    // 连接到媒体流服务
    fun connect(token: String): Boolean {
        Log.i(Tag, "connect by token")
        if (token.isEmpty()) {
            Log.e(Tag, " token empty")
            return false
        }
        return try {
            // AuthorizationHelper decides which of two app packages hosts the service.
            val aiAppPackageName  = if(AuthorizationHelper.isConnectHiQualerix()) {
                "com.qualerix.sprite.global.aiapp"
            } else {
                "com.qualerix.sprite.aiapp"
            }

            // setPackage makes the intent explicit. The extras pass the token and this app's
            // package name for the service to check.
            val intent = Intent("com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE").apply {
                setPackage(aiAppPackageName)
                putExtra("auth_token", token)      // 传递 token
                putExtra("auth_package", context.packageName) // 传递包名
            }

            // BIND_AUTO_CREATE starts the service if needed. Exceptions thrown by bindService are
            // caught below and reported as false.
            val ret = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            Log.i(Tag, "连接媒体流服务:$ret")
            ret
        } catch (e: Exception) {
            Log.e(Tag, "连接媒体流服务失败", e)
            false
        }
    }


    // 断开服务连接
    fun disconnect() {
        // Does nothing when not connected. Android does not call onServiceDisconnected after
        // unbindService, so this method resets the session type itself, but it notifies neither
        // cxrlCbk nor sessionCbk.
        try {
            if (connected) {
                Log.i(Tag, "disconnect...")
                context.unbindService(serviceConnection)
                connected = false
                // 清理数据
                mediaStreamService = null
                //断开后，session type需要init
                sessionTypeSet = false
                sessionType = CxrDefs.CXRSessionType.NONE
            }
            Log.d(Tag, "断开媒体流服务连接")
        } catch (e: Exception) {
            Log.e(Tag, "断开服务连接失败", e)
        }
    }


    // ========== 音频流控制 ==========
    fun startAudioStream(codec: Int): Boolean {
        // Requires a configured session of any type and the MICROPHONE permission. A null service
        // gives false. Audio data then arrives through audioStreamCallback.
        Log.d(Tag, "startAudioStream codec: $codec")
        if (!checkSessionType(CxrDefs.CXRSessionType.NONE)) return false
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.MICROPHONE)) {
            Log.e(Tag, "No GlassPermission MICROPHONE")
            return false
        }
        return try {
            mediaStreamService?.startAudioStream(codec) ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "开始音频流失败", e)
            false
        }
    }

    /**
     * Not gated by session type or permission. It only needs a live service.
     */
    fun stopAudioStream(): Boolean {
        return try {
            mediaStreamService?.stopAudioStream() ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "停止音频流失败", e)
            false
        }
    }


    // ========== 拍照功能 ==========
    fun takePhoto(width: Int = 1920, height: Int = 1080, quality: Int = 80): Boolean {
        Log.d(Tag, "takePhoto width: $width, height: $height")
        if (!checkSessionType(CxrDefs.CXRSessionType.NONE)) return false
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.CAMERA)) {
            Log.e(Tag, "No GlassPermission CAMERA")
            return false
        }
        return try {
            mediaStreamService?.takePhoto(width, height, quality) ?: false

        } catch (e: RemoteException) {
            Log.e(Tag, "拍照失败", e)
            false
        }
    }

    /**
     * Returns -1 when the session is not CUSTOMAPP, when cmd is reserved, or when the service is
     * null, and returns null on RemoteException. Otherwise it returns the service's own result.
     * The Caps payload goes over as serialize() output.
     */
    @Deprecated(message = "Attention to Caps size,may cause error", level = DeprecationLevel.WARNING)
    fun sendCustomCmd(cmd: String, payload: Caps): Int? {
        Log.i(Tag, "cxrl--sendCustomCmd:$cmd,caps size:${payload.size()}")

        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return -1

        try {
            // 保留的系统命令，不允许发送
            if (cmd in customCmds) {
                Log.e(Tag, "Invalid custom cmd: $cmd")
                return -1
            }
            return mediaStreamService?.sendCustomCmd(cmd, payload.serialize()) ?: -1
        } catch (e: RemoteException) {
            Log.e(Tag, "发送自定义命令失败", e)
            return null
        }
    }

    /**
     * Same checks and return values as the other overload, with the raw byte array sent next to
     * the serialized Caps.
     */
    fun sendCustomCmd(cmd: String, payload: Caps, stream: ByteArray): Int? {
        Log.i(Tag, "cxrl--sendCustomCmd:$cmd,ByteArray size:${stream.size}")
        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) return -1
        try {
            // 保留的系统命令，不允许发送
            if (cmd in customCmds) {
                Log.e(Tag, "Invalid custom cmd: $cmd")
                return -1
            }
            return mediaStreamService?.sendCustomCmdStream(cmd, payload.serialize(), stream) ?: -1
        } catch (e: RemoteException) {
            Log.e(Tag, "发送自定义命令失败", e)
            return null
        }
    }

    @Deprecated(message = "v2.0 preview — v1.1 SDK 未调用，将在 v1.2 移除")
    fun getCXRSessionState(): CxrDefs.CXRSessionState {
        Log.i(Tag, "cxrl--getCXRSessionState:$sessionState")
        return sessionState
    }

    @Deprecated(message = "v2.0 preview — v1.1 SDK 未调用，将在 v1.2 移除")
    fun configCXRSession(session: CxrDefs.CXRSession, cbk: ICXRSessionCbk): Boolean {
        Log.i(Tag, "cxrl--try createCXRSession:$session")
        sessionCbk = cbk
        return configCXRSession(session)
    }

    /**
     * 绑定App
     */
    fun configCXRSession(session: CxrDefs.CXRSession): Boolean {
        Log.i(Tag, "cxrl--try configCXRSession:$session,isSet:$sessionTypeSet")

        if (sessionTypeSet) {
            Log.w(Tag, "cxrl-- SessionType already set,ignore this request")
            return false
        }

        if (session.sessionType != CxrDefs.CXRSessionType.NONE) {
            sessionType = session.sessionType
            sessionTypeSet = true
            // The string template turns a null customAppPackageName into the text "null".
            glassAppPackage = "${session.customAppPackageName}"
            Log.i(
                Tag,
                "cxrl--configCXRSession:$sessionType,isSet:$sessionTypeSet,glassAppPackage: $glassAppPackage "
            )
            return true
        } else {
            Log.e(
                Tag,
                "cxrl-- configCXRSession ERROR."
            )
        }

        return false
    }

    /**
     * NONE means "any configured type", so it passes for any type that compares greater than NONE;
     * other types must match exactly. For example, with CUSTOMAPP configured, NONE passes and
     * CUSTOMVIEW fails. With nothing configured, every check fails.
     */
    fun checkSessionType(sType: CxrDefs.CXRSessionType): Boolean {
        // NONE accepts any configured session type; other types must match exactly
        if (sType == CxrDefs.CXRSessionType.NONE) {
            if (sessionType > CxrDefs.CXRSessionType.NONE) {
                return true
            }
        } else if (sessionType == sType) {
            return true
        }
        Log.e(
            Tag,
            "cxrl-- CXRSessionType ERROR, current:$sessionType"
        )
        return false
    }

    /**
     * Must be called before connect, because the connection callbacks use cxrlCbk without a null
     * check.
     */
    fun setCXRLinkCbk(cbk: ICXRLinkCbk) {
        this.cxrlCbk = cbk
    }

    /**
     * Gated like audio streaming. Before configCXRSession the listener is silently not stored, and
     * later audio events would hit a null listener.
     */
    fun setCXRAudioCbk(cbk: IAudioStreamCbk) {
        Log.i(Tag, "cxrl--setCXRAudioCbk")
        if (!checkSessionType(CxrDefs.CXRSessionType.NONE)) {
            return
        }
        this.audioStreamCbk = cbk
    }

    fun setCXRImageCbk(cbk: IImageStreamCbk) {
        Log.i(Tag, "cxrl--setCXRImageCbk")
        if (!checkSessionType(CxrDefs.CXRSessionType.NONE)) {
            return
        }
        this.imageStreamCbk = cbk
    }

    /**
     * Not gated, so the custom-view listener can be set before configuration.
     */
    fun setCXRCustomViewCbk(cbk: ICustomViewCbk) {
        Log.i(Tag, "cxrl--setCXRCustomViewCbk")
        this.customViewCbk = cbk
    }

    /**
     * Returns the service's answer. It returns false when there is no service or when the call
     * throws.
     */
    fun setInterruptAiWake(isInterrupt: Boolean): Boolean{
        Log.i(Tag, "cxrl -- setInterruptAiWake:$isInterrupt")
        val service = mediaStreamService ?: run {
            Log.e(Tag, "cxrl -- 服务为空")
            return false
        }
        return try {
            service.interruptAiWake(isInterrupt)
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--interruptAiWake调用失败", throwable)
            false
        }
    }

    fun setCXRCustomCmdCbk(cbk: ICustomCmdCbk) {
        Log.i(Tag, "cxrl--setCXRCustomCmdCbk")
        this.customCmdCbk = cbk
    }

    /**
     * Convenience overload that does not interrupt AI wake.
     */
    fun appStart(activityName: String, cbk: IGlassAppCbk) {
        appStart(activityName, false, cbk)
    }

    /**
     * Requires a CUSTOMAPP session. Failures are reported through glassAppCallback, the same path
     * as service replies, so the listener sees one kind of result either way.
     */
    fun appStart(activityName: String, interruptAiWake: Boolean, cbk: IGlassAppCbk) {
        Log.i(Tag, "cxrl--app_start:$glassAppPackage,interruptAiWake:$interruptAiWake")

        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) {
            return
        }

        setCXRGlassAppCbk(cbk)
        val service = mediaStreamService
        if (service == null) {
            Log.e(Tag, "cxrl -- openApp服务为空")
            // A locally reported failure does not change sessionState, because only a successful
            // open starts the session.
            glassAppCallback.onOpenAppResult(false)
        } else {
            try {
                service.openApp(
                    glassAppPackage,
                    activityName,
                    glassAppCallback
                )
                Log.i(Tag, "cxrl--openapp sent: $glassAppPackage/$activityName")
            } catch (throwable: Throwable) {
                Log.e(Tag, "cxrl--打开应用失败", throwable)
                glassAppCallback.onOpenAppResult(false)
            }
        }

        // Sent whatever the open outcome was, including when the service is null, in which case it
        // just returns false.
        setInterruptAiWake(interruptAiWake)
    }

    /**
     * Not gated by session type; it stops whatever package glassAppPackage holds. AI-wake
     * interruption is cleared afterwards in every case.
     */
    fun appStop(cbk: IGlassAppCbk) {
        Log.i(Tag, "cxrl--app_stop")

        setCXRGlassAppCbk(cbk)
        try {
            // The run block executes only when mediaStreamService is null, and reports the stop as
            // failed.
            mediaStreamService?.stopApp(glassAppPackage, glassAppCallback) ?: run {
                Log.e(Tag, "cxrl -- stopGlassApp服务为空")
                glassAppCallback.onStopAppResult(false)
            }
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--stopGlassApp回调失败", throwable)
            glassAppCallback.onStopAppResult(false)
        }

        setInterruptAiWake(false)
    }

    /**
     * Requires a CUSTOMAPP session. The APK is passed to the service as its file name plus a
     * read-only ParcelFileDescriptor, and the install result comes back through
     * onInstallAppResult.
     */
    fun appUploadAndInstall(path: String, cbk: IGlassAppCbk) {
        Log.i(Tag, "cxrl--uploadAndInstall:$path")
        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) {
            return
        }

        setCXRGlassAppCbk(cbk)
        if (mediaStreamService == null) {
            Log.e(Tag, "cxrl -- 服务为空")
            glassAppCallback.onInstallAppResult(false)
            return
        }
        val file = File(path)
        if (file.isDirectory || !file.exists()) {
            Log.e(Tag, "cxrl -- 不是文件或者文件不存在")
            glassAppCallback.onInstallAppResult(false)
            return
        }
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            // Any Throwable from the service call is reported as a failed install through the same
            // callback path.
            mediaStreamService!!.uploadAndInstallApk(file.name, fd, glassAppCallback)
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--安装失败", throwable)
            glassAppCallback.onInstallAppResult(false)
        } finally {
            fd.close()
        }
    }

    @Throws(RemoteException::class)
    fun appUninstall(cbk: IGlassAppCbk) {
        // Requires a CUSTOMAPP session. A null service or any Throwable is reported as a failed
        // uninstall through glassAppCallback.
        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMAPP)) {
            return
        }

        setCXRGlassAppCbk(cbk)
        try {
            mediaStreamService?.uninstallApp(glassAppPackage, glassAppCallback) ?: run {
                Log.e(Tag, "cxrl -- uninstallApp服务为空")
                glassAppCallback.onUnInstallAppResult(false)
            }
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--卸载应用失败", throwable)
            glassAppCallback.onUnInstallAppResult(false)
        }
    }

    /**
     * Not gated by session type. Both the null-service and the error paths report the package as
     * not installed.
     */
    fun appIsInstalled(cbk: IGlassAppCbk) {
        Log.i(Tag, "cxrl--app_isInstalled:$glassAppPackage")
        setCXRGlassAppCbk(cbk)
        try {
            mediaStreamService?.queryGlassAppInstalled(glassAppPackage, glassAppCallback) ?: run {
                Log.e(Tag, "cxrl -- queryGlassAppInstalled服务为空")
                glassAppCallback.onQueryAppResult(glassAppPackage, false)
            }
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--queryGlassAppInstalled", throwable)
            glassAppCallback.onQueryAppResult(glassAppPackage, false)
        }
    }

    /**
     * Returns null both when there is no service and when the call fails.
     */
    fun getServiceVersion(): String? {
        return try {
            mediaStreamService?.getServiceVersion()
        } catch (e: RemoteException) {
            Log.e(Tag, "获取服务版本失败", e)
            null
        }
    }

    /**
     * Returns null both when there is no service and when the call fails.
     */
    fun getServiceVersionCode(): Int? {
        return try {
            mediaStreamService?.getServiceVersionCode()
        } catch (e: RemoteException) {
            Log.e(Tag, "获取服务版本号失败", e)
            null
        }
    }

    /**
     * Called from onServiceConnected. Any Throwable is logged and swallowed, so callback
     * registration still goes ahead.
     */
    fun sendSdkVersion(version: Int) {
        if(mediaStreamService == null) {
            Log.e(Tag, "cxrl--sendSdkVersion服务为空")
            return
        }
        try {
            Log.i(Tag, "cxrl--sendSdkVersion:$version")
            mediaStreamService?.sendSdkVersion(version)
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--sendSdkVersion调用失败", throwable)
        }
    }

    // 通知眼镜退出AI助手
    fun sendExitAI(playSound: Boolean): Boolean{
        return try {
            mediaStreamService?.sendExit(playSound) ?: run {
                Log.e(Tag, "cxrl -- sendExit服务为空")
                return false
            }
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--sendExit回调失败", throwable)
            return false
        }
    }

    /**
     * Requires a live service and the DEVICE_MANAGE permission. Whatever the service call returns
     * is discarded.
     */
    fun getGlassDeviceInfo() {
        Log.i(Tag, "cxrl-- getGlassDeviceInfo")
        if (mediaStreamService == null) {
            Log.e(Tag, "cxrl-- 服务为空")
            return
        }
        if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) {
            Log.e(Tag, "No GlassPermission DEVICE_MANAGE")
            return
        }
        try {
            mediaStreamService?.getDeviceInfo()
        } catch (throwable: Throwable) {
            Log.e(Tag, "cxrl--getDeviceInfo调用失败", throwable)
        }
    }

    /**
     * Returns false both when there is no service and when the call fails, so false does not prove
     * the wearing check is off.
     */
    fun isWearingCheckOn(): Boolean {
        return mediaStreamService?.let {
            try {
                it.getWearingSwitch()
            } catch (throwable: Throwable) {
                Log.e(Tag, "cxrl--WearingSwitch调用失败", throwable)
                false
            }
        } ?: run {
            Log.e(Tag, "cxrl-- 服务为空")
            false
        }
    }

    /**
     * Returns false both when the service is missing and on RemoteException.
     */
    fun isGlassBtConnected(): Boolean {
        return try {
            mediaStreamService?.isDeviceConnected() ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "获取眼镜设备连接状态失败", e)
            false
        }
    }

    /**
     * The permission check sits inside let, so its return exits the whole function. The value is
     * clamped to 0..15, for example 20 becomes 15 and -3 becomes 0.
     */
    fun setGlassBrightness(brightness: Int): Boolean {
        return mediaStreamService?.let {
            if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) {
                Log.e(Tag, "No GlassPermission DEVICE_MANAGE")
                return false
            }
            try {
                val valBrightness = brightness.coerceIn(0, 15)
                it.setBrightness(valBrightness)
            } catch (throwable: Throwable) {
                Log.e(Tag, "cxrl--setBrightness调用失败", throwable)
                false
            }
        } ?: run {
            Log.e(Tag, "cxrl -- setBrightness服务为空")
            false
        }
    }

    /**
     * Same structure as setGlassBrightness. The volume is clamped to 0..15, so 16 is sent as 15.
     */
    fun setGlassVolume(volume: Int): Boolean {
        return mediaStreamService?.let {
            if (!AuthorizationHelper.hasGlassPermission(GlassPermission.DEVICE_MANAGE)) {
                Log.e(Tag, "No GlassPermission DEVICE_MANAGE")
                return false
            }
            try {
                val valVolume = volume.coerceIn(0, 15)
                it.setVolume(valVolume)
            } catch (throwable: Throwable) {
                Log.e(Tag, "cxrl--setVolume调用失败", throwable)
                false
            }
        } ?: run {
            Log.e(Tag, "cxrl -- setVolume服务为空")
            false
        }
    }

    /**
     * Requires a CUSTOMVIEW session. The session state does not change here; it changes when
     * customViewCallback reports the view as opened or closed.
     */
    fun customViewOpen(viewData: String): Boolean {
        Log.i(Tag, "cxrl--customView_open viewDataLen=${viewData.length}")
        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMVIEW)) {
            return false
        }

        return try {
            mediaStreamService?.openCustomView(viewData) ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "cxrl--打开自定义视图失败", e)
            false
        }
    }

    /**
     * Requires a CUSTOMVIEW session. A null service or a RemoteException gives false.
     */
    fun customViewUpdate(viewData: String): Boolean {
        Log.i(Tag, "cxrl--customView_update viewDataLen=${viewData.length}")
        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMVIEW)) {
            return false
        }

        return try {
            mediaStreamService?.updateCustomView(viewData) ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "cxrl--更新自定义视图失败", e)
            false
        }
    }

    /**
     * Requires a CUSTOMVIEW session. A null service or a RemoteException gives false.
     */
    fun customViewSetIcons(iconData: String): Boolean {
        Log.i(Tag, "cxrl--customView_setIcons")
        if (!checkSessionType(CxrDefs.CXRSessionType.CUSTOMVIEW)) {
            return false
        }

        return try {
            mediaStreamService?.setIcons(iconData) ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "设置图标失败", e)
            false
        }
    }

    /**
     * Not gated by session type, so it can be called whatever session type is configured.
     */
    fun customViewClose(): Boolean {
        Log.i(Tag, "cxrl--customView_close")

        return try {
            mediaStreamService?.closeCustomView() ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "关闭自定义视图失败", e)
            false
        }
    }

    /**
     * Returns null when there is no service or the call fails.
     */
    fun customViewGetCurrentData(): String? {
        return try {
            mediaStreamService?.getCurrentCustomViewData()
        } catch (e: RemoteException) {
            Log.e(Tag, "获取当前自定义视图数据失败", e)
            null
        }
    }

    /**
     * Returns null when there is no service or the call fails.
     */
    fun customViewGetCurrentIcons(): String? {
        return try {
            mediaStreamService?.getCurrentIcons()
        } catch (e: RemoteException) {
            Log.e(Tag, "获取当前图标数据失败", e)
            null
        }
    }

    /**
     * Returns false when there is no service or the call fails, so false does not prove the view
     * is closed.
     */
    fun customViewIsOpen(): Boolean {
        return try {
            mediaStreamService?.isCustomViewOpened() ?: false
        } catch (e: RemoteException) {
            Log.e(Tag, "检查自定义视图状态失败", e)
            false
        }
    }

}
