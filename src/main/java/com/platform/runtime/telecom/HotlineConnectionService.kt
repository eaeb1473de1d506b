/*
 * Turns each Telecom connection request into a HotlineConnection and registers it with
 * HotlineTelecom under a call id, so app logic can later mark it active or tear it down. Both
 * create paths attach the request's address and call setInitializing then setInitialized. The
 * outgoing path then sets dialing, and the incoming path sets ringing. Failure callbacks only log
 * and defer to the base class.
 */
package com.platform.runtime.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Telecom ConnectionService for the call lifecycle.
 *
 * Creates Connections and registers them with [HotlineTelecom].
 */
class HotlineConnectionService : ConnectionService() {

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val callId = extractCallId(request)
        Log.i(TAG, "onCreateOutgoingConnection callId=${callId.take(12)}")

        val connection = HotlineConnection(callId)
        connection.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        connection.setInitializing()
        connection.setInitialized()
        connection.setDialing()
        // Registration comes after the state calls, so the map gets a connection already in
        // dialing. HotlineTelecom skips blank ids, but "unknown" is stored like any other id.
        HotlineTelecom.onConnectionCreated(callId, connection)
        return connection
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val callId = extractCallId(request)
        Log.i(TAG, "onCreateIncomingConnection callId=${callId.take(12)}")

        val connection = HotlineConnection(callId)
        connection.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        connection.setInitializing()
        connection.setInitialized()
        connection.setRinging()
        HotlineTelecom.onConnectionCreated(callId, connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.w(TAG, "onCreateIncomingConnectionFailed callId=${extractCallId(request).take(12)}")
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.w(TAG, "onCreateOutgoingConnectionFailed callId=${extractCallId(request).take(12)}")
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    /**
     * A non-blank call-id extra wins. Otherwise the address's scheme-specific part is used: with
     * no extra, "tel:12345" gives "12345". A null request or address gives "unknown", so two such
     * requests share one map key.
     */
    private fun extractCallId(request: ConnectionRequest?): String {
        val fromExtra = request?.extras?.getString(HotlineTelecom.EXTRA_CALL_ID)
        if (!fromExtra.isNullOrBlank()) return fromExtra
        return request?.address?.schemeSpecificPart ?: "unknown"
    }

    companion object {
        private const val TAG = "HotlineConnectionService"
    }
}
