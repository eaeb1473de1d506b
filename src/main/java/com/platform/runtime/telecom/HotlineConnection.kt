package com.platform.runtime.telecom

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

/**
 * A minimal Telecom [Connection] implementation used for Telecom-managed calls.
 *
 * Scope:
 * - CAPABILITY_SUPPORT_HOLD and CAPABILITY_MUTE
 * - Reports audio routing state via callbacks
 * - No direct call to any audio stack
 */
class HotlineConnection(
    private val callId: String
) : Connection() {

    init {
        // Mark this Connection as self-managed so the app can run its own audio stack.
        connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connectionCapabilities = Connection.CAPABILITY_SUPPORT_HOLD or Connection.CAPABILITY_MUTE
        // VoIP audio mode is chosen once from the flag at construction; later flag changes only
        // take effect through onAnswer or HotlineTelecom.setAudioModeIsVoip.
        setAudioModeIsVoip(!HotlineTelecom.msapAudioActive)
    }

    override fun onAnswer() {
        Log.i(TAG, "onAnswer callId=${callId.take(12)}")
        
        // When MSAP audio is active, VoIP mode is turned off for this connection.
        if (HotlineTelecom.msapAudioActive) {
            // Re-checked at answer time because the flag may have turned on after this connection
            // was created.
            setAudioModeIsVoip(false)
        }
        
        // Telecom is told the call is active before the runtime hears of the answer, so hooks
        // observe an already active connection.
        setActive()
        // The hook is invoked on Telecom's callback thread; a detached runtime means the answer is
        // silently dropped.
        HotlineTelecom.notifyAnswered(callId)
    }

    override fun onReject() {
        Log.i(TAG, "onReject callId=${callId.take(12)}")
        // The disconnect state is set before notifying, so the teardown has already happened when
        // the runtime hears of it.
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
        // notifyDisconnected also drops this call from the registry unless app-initiated teardown
        // is in progress.
        HotlineTelecom.notifyDisconnected(callId, "rejected")
    }

    override fun onDisconnect() {
        Log.i(TAG, "onDisconnect callId=${callId.take(12)}")
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        HotlineTelecom.notifyDisconnected(callId, "local_disconnect")
    }

    override fun onAbort() {
        Log.i(TAG, "onAbort callId=${callId.take(12)}")
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
        destroy()
        HotlineTelecom.notifyDisconnected(callId, "aborted")
    }

    override fun onShowIncomingCallUi() {
        Log.i(TAG, "onShowIncomingCallUi callId=${callId.take(12)}")
        HotlineTelecom.notifyIncomingUiRequested(callId)
    }

    /**
     * Forwards every route or mute change unfiltered; the route is Telecom's CallAudioState route
     * bit.
     */
    override fun onCallAudioStateChanged(state: CallAudioState) {
        Log.i(
            TAG,
            "onCallAudioStateChanged callId=${callId.take(12)} route=${state.route} muted=${state.isMuted}"
        )
        HotlineTelecom.notifyAudioState(callId, state.route, state.isMuted)
    }

    companion object {
        private const val TAG = "HotlineConnection"
    }
}
