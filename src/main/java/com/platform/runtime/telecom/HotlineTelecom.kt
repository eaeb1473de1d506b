package com.platform.runtime.telecom

import android.telecom.DisconnectCause
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds Connection instances for Telecom-managed calls and forwards
 * Telecom callbacks to the attached runtime hooks.
 */
object HotlineTelecom {

    private const val TAG = "HotlineTelecom"

    interface RuntimeHooks {
        fun onTelecomAnswered(callId: String)
        fun onTelecomDisconnected(callId: String, reason: String)
        fun onTelecomIncomingUiRequested(callId: String)
        fun onTelecomAudioState(callId: String, route: Int, muted: Boolean)
    }

    @Volatile
    private var hooks: RuntimeHooks? = null

    /**
     * Whether MSAP audio is active. When it is, HotlineConnection turns Telecom's VoIP
     * audio mode off on creation and on answer.
     */
    @Volatile
    var msapAudioActive: Boolean = false

    /**
     * Telecom Connections are only modified in response to Telecom callbacks.
     * This map stores them for explicit teardown from app logic (reject/end) where Telecom
     * does not automatically call back.
     */
    private val connections = ConcurrentHashMap<String, HotlineConnection>()
    /**
     * Call ids whose teardown was started by the app, used to suppress the Telecom disconnect
     * callback that teardown triggers.
     */
    private val disconnecting = ConcurrentHashMap.newKeySet<String>()

    const val EXTRA_CALL_ID: String = "com.platform.runtime.extra.CALL_ID"

    fun attachRuntime(hooks: RuntimeHooks) {
        this.hooks = hooks
        Log.i(TAG, "Runtime hooks attached")
    }

    fun detachRuntime(hooks: RuntimeHooks) {
        // Identity check so a stale runtime detaching late cannot clear hooks attached by a newer
        // one.
        if (this.hooks === hooks) {
            this.hooks = null
            Log.i(TAG, "Runtime hooks detached")
        }
    }

    fun onConnectionCreated(callId: String, connection: HotlineConnection) {
        // Blank ids are not registered, so later lookups by that id find nothing.
        if (callId.isBlank()) return
        connections[callId] = connection
        Log.i(TAG, "Connection created callId=${callId.take(12)}")
    }

    fun setAudioModeIsVoip(callId: String, isVoip: Boolean) {
        val conn = connections[callId] ?: run {
            Log.w(TAG, "setAudioModeIsVoip: no connection for callId=${callId.take(12)}")
            return
        }
        conn.setAudioModeIsVoip(isVoip)
        Log.i(TAG, "setAudioModeIsVoip callId=${callId.take(12)} isVoip=$isVoip")
    }

    fun markActive(callId: String) {
        val conn = connections[callId] ?: return
        // setActive may throw depending on the connection's current state; a failure is logged
        // instead of propagated.
        val res = runCatching { conn.setActive() }
        if (res.isFailure) {
            Log.w(TAG, "setActive failed callId=${callId.take(12)}: ${res.exceptionOrNull()?.message}")
        }
    }

    fun disconnect(callId: String, cause: DisconnectCause) {
        if (callId.isBlank()) return
        // Removing first means two concurrent calls for one id cannot both proceed: only the one
        // that took the connection continues.
        val conn = connections.remove(callId) ?: return
        // Marked before setDisconnected and destroy, because those can call back into
        // notifyDisconnected, which must then be ignored.
        if (!disconnecting.add(callId)) return
        runCatching { conn.setDisconnected(cause) }
        runCatching { conn.destroy() }
        // Cleared afterwards so the id can be reused by a later call.
        disconnecting.remove(callId)
    }

    internal fun notifyAnswered(callId: String) {
        hooks?.onTelecomAnswered(callId)
    }

    internal fun notifyDisconnected(callId: String, reason: String) {
        // If we initiated teardown, ignore duplicate disconnect callbacks.
        if (disconnecting.contains(callId)) return
        // If Telecom disconnected first, clean up our map so stale connections don't linger.
        connections.remove(callId)
        // Runs only when Telecom, not the app, ended the call; app-initiated disconnects never
        // reach the hooks.
        hooks?.onTelecomDisconnected(callId, reason)
    }

    internal fun notifyIncomingUiRequested(callId: String) {
        hooks?.onTelecomIncomingUiRequested(callId)
    }

    internal fun notifyAudioState(callId: String, route: Int, muted: Boolean) {
        hooks?.onTelecomAudioState(callId, route, muted)
    }
}
