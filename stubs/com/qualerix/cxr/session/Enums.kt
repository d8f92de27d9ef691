/*
 * Stand-in for the glasses session SDK, which no registry serves: its enums, with the values this
 * project and the stand-in use.
 */
package com.qualerix.cxr.session

enum class GlassPermission { CAMERA, MICROPHONE, DEVICE_MANAGE }

enum class SessionType { CUSTOM_VIEW }

enum class SessionErrorCode { NONE, UNAUTHORIZED, NOT_CONNECTED, INVALID_ARGUMENT }

enum class PausedReason { SCREEN_OFF }

enum class TerminatingReason { LINK_LOST }

enum class CloseReason { CLIENT_CLOSE }
