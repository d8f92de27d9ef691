/*
 * Stand-in for the glasses session SDK's entry point. There are no glasses here: authorization is
 * granted at once with a fresh token, and the sessions it creates accept only a granted token.
 */
package com.qualerix.cxr.session

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class AuthorizationResult(val isSuccess: Boolean, val token: String?, val errorCode: SessionErrorCode)

class CxrSessionManager private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val granted = HashSet<String>()

    fun requestAuthorization(activity: Activity, permissions: List<GlassPermission>, callback: (AuthorizationResult) -> Unit) {
        val result = if (permissions.isEmpty()) {
            AuthorizationResult(false, null, SessionErrorCode.INVALID_ARGUMENT)
        } else {
            val token = UUID.randomUUID().toString()
            synchronized(granted) { granted.add(token) }
            AuthorizationResult(true, token, SessionErrorCode.NONE)
        }
        main.post { callback(result) }
    }

    fun create(config: SessionConfig): CxrSession = CxrSession(config) { synchronized(granted) { it in granted } }

    companion object {
        private var instance: CxrSessionManager? = null

        @Synchronized
        fun getInstance(context: Context): CxrSessionManager = instance ?: CxrSessionManager().also { instance = it }
    }
}
