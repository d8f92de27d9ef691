package com.qualerix.sprite.aiapp.externalapp.auth

/** Permissions the user grants an external app on the glasses. */
enum class GlassPermission { CAMERA, MICROPHONE, DEVICE_MANAGE }
