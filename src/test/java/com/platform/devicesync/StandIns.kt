package com.platform.devicesync

import com.platform.devicesync.auth.AuthManager
import com.platform.devicesync.config.CoreConfig
import com.platform.runtime.flp.Socks5TunnelEngine
import com.platform.stubs.server.StandInServer
import java.io.File

/** Starts the tunnel engine stand-in on the app's SOCKS port and the server stand-in behind it. */
object StandIns {
    private var engine: Socks5TunnelEngine? = null
    private var server: StandInServer? = null

    /** Without [withEngine] the app's own runtime serves the SOCKS port. */
    fun start(withEngine: Boolean = true): StandInServer {
        stop()
        // AuthManager keeps the first context it is given: give it this test's one.
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        if (withEngine) engine = Socks5TunnelEngine(CoreConfig.LOCAL_SOCKS_PORT).also { it.start() }
        return StandInServer(File("stubs/server/seed.json").readText()).also { it.start(); server = it }
    }

    fun stop() {
        engine?.stop()
        server?.stop()
        engine = null
        server = null
    }
}
