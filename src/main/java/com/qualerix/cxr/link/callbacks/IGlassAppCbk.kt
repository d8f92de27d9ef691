package com.qualerix.cxr.link.callbacks

/** App-side listener for the glass app: install, open, stop, query and resume. */
interface IGlassAppCbk {
    fun onInstallAppResult(succ: Boolean)
    fun onUnInstallAppResult(succ: Boolean)
    fun onOpenAppResult(succ: Boolean)
    fun onStopAppResult(succ: Boolean)
    fun onQueryAppResult(installed: Boolean)
    fun onGlassAppResume(resumed: Boolean)
}
