package com.qualerix.cxr.link.callbacks

import com.qualerix.cxr.link.utils.CxrDefs

/** App-side listener for the session's state changes, each with its reason. */
interface ICXRSessionCbk {
    fun onSessionAvailable(reason: CxrDefs.CXRSessionReason)
    fun onSessionUnavailable(reason: CxrDefs.CXRSessionReason)
    fun onSessionStart(reason: CxrDefs.CXRSessionReason)
    fun onSessionPause(reason: CxrDefs.CXRSessionReason)
}
