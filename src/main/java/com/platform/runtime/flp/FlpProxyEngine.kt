package com.platform.runtime.flp

import android.util.Log
import com.platform.runtime.config.CoreConfig

/**
 * The FLP transport engine of the runtime: serves the app's local SOCKS5 proxy toward the chosen
 * entry. On this host the engine is the tunnel stand-in in stubs/ (see README).
 */
class FlpProxyEngine(
    val entryHost: String,
    val entryPort: Int,
    private val localPort: Int = CoreConfig.LOCAL_SOCKS_PORT,
) {
    private val engine = Socks5TunnelEngine(localPort)

    val isRunning: Boolean get() = engine.isRunning

    fun start() {
        engine.start()
        Log.i(TAG, "FLP engine started entry=$entryHost:$entryPort socks=127.0.0.1:$localPort")
    }

    fun stop() {
        engine.stop()
        Log.i(TAG, "FLP engine stopped")
    }

    private companion object {
        const val TAG = "FlpProxyEngine"
    }
}
