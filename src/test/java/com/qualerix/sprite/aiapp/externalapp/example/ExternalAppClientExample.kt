package com.qualerix.sprite.aiapp.externalapp.example

import android.content.ComponentName
import android.content.Intent
import com.qualerix.cxr.Caps
import com.qualerix.cxr.link.callbacks.ICXRLinkCbk
import com.qualerix.cxr.link.callbacks.ICXRSessionCbk
import com.qualerix.cxr.link.callbacks.ICustomCmdCbk
import com.qualerix.cxr.link.callbacks.ICustomViewCbk
import com.qualerix.cxr.link.callbacks.IGlassAppCbk
import com.qualerix.cxr.link.callbacks.IImageStreamCbk
import com.qualerix.cxr.link.utils.CxrDefs
import com.qualerix.cxr.link.utils.GlassInfo
import com.qualerix.sprite.aiapp.MediaStreamService
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The ExternalAppClient example: Robolectric plays the host, binding the client to the stand-in
 * AI app service. It connects with a token, runs a CUSTOMVIEW session, then a CUSTOMAPP one.
 */
@RunWith(RobolectricTestRunner::class)
class ExternalAppClientExample {
    private val events = mutableListOf<String>()

    private val link = object : ICXRLinkCbk {
        override fun onCXRLConnected(connected: Boolean) { events += "link $connected" }
        override fun onGlassBtConnected(connected: Boolean) {}
        override fun onGlassAiAssistStart() {}
        override fun onGlassAiAssistStop() {}
        override fun onGlassLauncherResume() { events += "launcher" }
        override fun onGlassAiInterrupt(isInterrupt: Boolean) {}
        override fun onGlassWearingStatus(isWearing: Boolean) {}
        override fun onGlassDeviceInfo(info: GlassInfo) { events += "screenOn ${info.screenOn}" }
    }

    private val session = object : ICXRSessionCbk {
        override fun onSessionAvailable(reason: CxrDefs.CXRSessionReason) { events += "available $reason" }
        override fun onSessionUnavailable(reason: CxrDefs.CXRSessionReason) { events += "unavailable $reason" }
        override fun onSessionStart(reason: CxrDefs.CXRSessionReason) { events += "start $reason" }
        override fun onSessionPause(reason: CxrDefs.CXRSessionReason) {}
    }

    private val view = object : ICustomViewCbk {
        override fun onCustomViewOpened() { events += "opened" }
        override fun onCustomViewClosed() { events += "closed" }
        override fun onCustomViewIconsSent() {}
        override fun onCustomViewUpdated() { events += "updated" }
        override fun onCustomViewError(errorCode: Int, errorMessage: String?) { events += "view error $errorCode" }
    }

    private val app = object : IGlassAppCbk {
        override fun onInstallAppResult(succ: Boolean) { events += "installed $succ" }
        override fun onUnInstallAppResult(succ: Boolean) {}
        override fun onOpenAppResult(succ: Boolean) { events += "open $succ" }
        override fun onStopAppResult(succ: Boolean) { events += "stop $succ" }
        override fun onQueryAppResult(installed: Boolean) { events += "query $installed" }
        override fun onGlassAppResume(resumed: Boolean) { events += "resume $resumed" }
    }

    private fun connectedClient(): ExternalAppClient {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent("com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE")
            .setPackage("com.qualerix.sprite.aiapp")
            .putExtra("auth_token", "token-from-authorization")
            .putExtra("auth_package", context.packageName)
        val binder = Robolectric.buildService(MediaStreamService::class.java, intent).create().get().onBind(intent)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.qualerix.sprite.aiapp", MediaStreamService::class.java.name), binder)
        val client = ExternalAppClient(context)
        client.setCXRLinkCbk(link)
        assertFalse(client.connect(""))
        assertTrue(client.connect("token-from-authorization"))
        ShadowLooper.idleMainLooper()
        return client
    }

    @Test
    fun runsCustomViewThenCustomAppSessions() {
        AuthorizationHelper.grant(GlassPermission.CAMERA, GlassPermission.DEVICE_MANAGE)
        val client = connectedClient()
        assertEquals("link true", events.first())

        // CUSTOMVIEW session: open, update, read back, close, and take a photo.
        assertFalse(client.customViewOpen("{}"))
        assertTrue(client.configCXRSession(CxrDefs.CXRSession(CxrDefs.CXRSessionType.CUSTOMVIEW), session))
        assertFalse(client.configCXRSession(CxrDefs.CXRSession(CxrDefs.CXRSessionType.CUSTOMAPP, "x")))
        client.setCXRCustomViewCbk(view)
        assertTrue(client.customViewOpen("""{"type":"LinearLayout"}"""))
        assertTrue(client.customViewUpdate("""{"id":"body","text":"hi"}"""))
        assertEquals("""{"id":"body","text":"hi"}""", client.customViewGetCurrentData())
        assertTrue(client.customViewClose())
        assertFalse(client.customViewIsOpen())
        var photo: ByteArray? = null
        client.setCXRImageCbk(object : IImageStreamCbk {
            override fun onImageReceived(bytes: ByteArray?) { photo = bytes }
            override fun onImageError(errorCode: Int, errorMessage: String?) {}
        })
        assertTrue(client.takePhoto(640, 480, 80))
        assertTrue(photo!!.isNotEmpty())
        assertEquals(-1, client.sendCustomCmd("mine", Caps(), ByteArray(1)))
        assertTrue(client.setGlassBrightness(20))
        client.getGlassDeviceInfo()
        assertTrue("screenOn true" in events)

        // A new link resets the session type, so a CUSTOMAPP session can follow.
        client.disconnect()
        val app2 = connectedClient()
        assertTrue(app2.configCXRSession(CxrDefs.CXRSession(CxrDefs.CXRSessionType.CUSTOMAPP, "com.example.glassapp"), session))
        var result: ByteArray? = null
        app2.setCXRCustomCmdCbk(object : ICustomCmdCbk {
            override fun onCustomCmdResult(cmd: String?, payload: ByteArray?) { result = payload }
        })
        val caps = Caps().apply { write("hello") }
        assertEquals(-1, app2.sendCustomCmd("Ai", caps, ByteArray(0)))
        assertNull(result)
        assertEquals(0, app2.sendCustomCmd("ai", caps, ByteArray(0)))
        assertEquals("hello", Caps.fromBytes(result!!)!!.at(0).getString())
        val apk = File.createTempFile("glass", ".apk").apply { writeBytes(byteArrayOf(1, 2)) }
        val named = File(apk.parentFile, "com.example.glassapp.apk").apply { apk.renameTo(this) }
        events.clear()
        app2.appUploadAndInstall(File(named.parentFile, "missing.apk").path, app)
        app2.appUploadAndInstall(named.path, app)
        app2.appIsInstalled(app)
        app2.appStart("MainActivity", app)
        app2.appStop(app)
        assertEquals(listOf("installed false", "installed true", "query true", "open true", "start SESSION_GLASS_READY", "resume true",
            "stop true", "unavailable SESSION_GLASS_IDLE", "resume false", "launcher"), events)
    }
}
