/*
 * Stand-in for the AI app's authorization (a sign-in service, not rebuilt here). It holds the
 * permissions the user granted; nothing is granted until the user's authorization is recorded
 * with grant(). Only the regional AI app is stood in for, so isConnectHiQualerix() is false.
 */
package com.qualerix.sprite.aiapp.externalapp.auth

object AuthorizationHelper {
    private val granted = mutableSetOf<GlassPermission>()

    fun grant(vararg permissions: GlassPermission) {
        synchronized(granted) { granted.addAll(permissions) }
    }

    fun hasGlassPermission(permission: GlassPermission): Boolean =
        synchronized(granted) { permission in granted }

    fun isConnectHiQualerix(): Boolean = false
}
