package com.qualerix.cxr.link.callbacks

import com.qualerix.cxr.link.utils.GlassInfo

/** App-side listener for the link to the AI app and the glasses' state. */
interface ICXRLinkCbk {
    fun onCXRLConnected(connected: Boolean)
    fun onGlassBtConnected(connected: Boolean)
    fun onGlassAiAssistStart()
    fun onGlassAiAssistStop()
    fun onGlassLauncherResume()
    fun onGlassAiInterrupt(isInterrupt: Boolean)
    fun onGlassWearingStatus(isWearing: Boolean)
    fun onGlassDeviceInfo(info: GlassInfo)
}
