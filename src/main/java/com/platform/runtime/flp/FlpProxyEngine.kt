package com.platform.runtime.flp

import android.util.Log
import com.platform.runtime.config.CoreConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/**
 * The FLP transport engine of the runtime: serves the app's local SOCKS5 proxy toward the chosen
 * entry. On this host the engine is the tunnel stand-in in stubs/ (see README).
 */
class FlpProxyEngine(
    val entryHost: String,
    val entryPort: Int,
    private val localPort: Int = CoreConfig.LOCAL_SOCKS_PORT,
) {
    /**
     * The engine listens on localPort. openRelayStream connects there, so start() must come first.
     */
    private val engine = Socks5TunnelEngine(localPort)

    val isRunning: Boolean get() = engine.isRunning

    fun start() {
        engine.start()
        Log.i(TAG, "FLP engine started entry=$entryHost:$entryPort socks=${CoreConfig.LOCALHOST}:$localPort")
    }

    /**
     * Opens an audio relay stream through the engine: the `AUD` open payload (call id, the peer's
     * relay endpoint id, the stream token), after which fixed-size frames flow both ways.
     */
    fun openRelayStream(callId: String, peerEndpointId: String, streamToken: Int): Socket {
        // A null payload throws IllegalArgumentException before any socket is opened.
        val payload = requireNotNull(AudioRelayOpenPayload.buildCompactPayload(callId, peerEndpointId, streamToken)) {
            "no AUD payload for call $callId"
        }
        // Every relay stream goes through the local SOCKS port, never directly to the host.
        val socket = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(CoreConfig.LOCALHOST, localPort)))
        // An unresolved address passes the host name to the SOCKS side for resolution. The connect
        // times out after 5,000 ms.
        socket.connect(InetSocketAddress.createUnresolved(CoreConfig.INTERNAL_API_HOST, CoreConfig.INTERNAL_AUDIO_RELAY_PORT), 5_000)
        // Disables Nagle so small frames are sent at once instead of being held back to coalesce.
        socket.tcpNoDelay = true
        // The open payload must be the first bytes on the stream. The caller owns the returned
        // socket and closes it.
        socket.getOutputStream().apply { write(payload); flush() }
        return socket
    }

    fun stop() {
        engine.stop()
        Log.i(TAG, "FLP engine stopped")
    }

    private companion object {
        const val TAG = "FlpProxyEngine"
    }
}
