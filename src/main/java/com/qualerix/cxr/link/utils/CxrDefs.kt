package com.qualerix.cxr.link.utils

/** Session definitions shared by the link client and its listeners. */
object CxrDefs {
    /** NONE sorts first: checkSessionType treats any later type as configured. */
    enum class CXRSessionType { NONE, CUSTOMAPP, CUSTOMVIEW }

    enum class CXRSessionState { SessionUnavailable, SessionAvailable, SessionStart, SessionPause }

    enum class CXRSessionReason {
        SESSION_LINK_CONNECT,
        SESSION_LINK_DISCONNECT,
        SESSION_GLASS_READY,
        SESSION_GLASS_IDLE,
        SESSION_AI_START,
        SESSION_SCENE_TAKEOVER,
        SESSION_SCREEN_OFF
    }

    data class CXRSession(val sessionType: CXRSessionType, val customAppPackageName: String? = null)
}
