package com.platform.devicesync

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.auth.AuthManager
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.ProvisioningClient
import com.platform.devicesync.transport.TransportManager
import com.platform.runtime.flp.Socks5TunnelEngine
import com.platform.stubs.server.StandInServer
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Starts the server stand-in, the far devices' own tunnel engine on [FAR_SOCKS_PORT] and, unless the
 * app's runtime serves it, a tunnel engine on the app's SOCKS port.
 */
object StandIns {
    /**
     * Kept apart from CoreConfig.LOCAL_SOCKS_PORT so far devices never share the app's tunnel.
     */
    const val FAR_SOCKS_PORT = 10809
    private var engine: Socks5TunnelEngine? = null
    private var farEngine: Socks5TunnelEngine? = null
    private var server: StandInServer? = null

    /** Without [withEngine] the app's own runtime serves the SOCKS port. */
    fun start(withEngine: Boolean = true): StandInServer {
        // Stops anything a previous test left running, so the ports are free before binding again.
        stop()
        // AuthManager keeps the first context it is given: give it this test's one.
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        if (withEngine) engine = Socks5TunnelEngine(CoreConfig.LOCAL_SOCKS_PORT).also { it.start() }
        farEngine = Socks5TunnelEngine(FAR_SOCKS_PORT).also { it.start() }
        // Reads seed.json relative to the working directory, so every start begins from the seed
        // data.
        return StandInServer(File("stubs/server/seed.json").readText()).also { it.start(); server = it }
    }

    /**
     * The hotline prefs of a device provisioned earlier at [slot], as provisioning left them: its
     * credentials and its saved transport config. Nothing of the app runs yet, as after a reboot.
     */
    fun provisionedDevice(slot: Int): ProvisioningClient.ExchangeResult {
        val me = FarDevice.provision(slot)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // commit is synchronous, so the prefs are written before any app code reads them.
        app.getSharedPreferences("hotline", Context.MODE_PRIVATE).edit().putString("my_id", me.userId)
            .putString("access_token", me.accessToken).putString("refresh_token", me.refreshToken)
            .putString("device_id", "device-$slot").putString("signaling_url", me.signalingUrl)
            .putLong("token_issued_at", System.currentTimeMillis()).putInt("expires_in", me.expiresInSec).commit()
        // Saves the transport config the way provisioning would.
        TransportManager(app).start("172.20.0.10", 443, me.userId, "", "chrome", "flp-bootstrap", "", "")
        // Forgets the services this start queued, so AppServices runs nothing until a test asks
        // for it.
        shadowOf(app).clearStartedServices()
        return me
    }

    /**
     * Each field is nulled, so a second stop does nothing.
     */
    fun stop() {
        engine?.stop()
        farEngine?.stop()
        farEngine = null
        server?.stop()
        engine = null
        server = null
    }
}
