package com.platform.devicesync.transport

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.AppServices
import com.platform.devicesync.StandIns
import com.platform.devicesync.call.RuntimeCallClient
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.ProvisioningClient
import com.platform.devicesync.provisioning.VpnAwaiter
import com.platform.runtime.IFlpSignalingBridge
import com.platform.runtime.RuntimeService
import com.platform.runtime.RuntimeServiceRegistry
import com.platform.runtime.ipc.IpcContract
import com.platform.runtime.ui.RuntimePermissionActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransportRuntimeTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("hotline", Context.MODE_PRIVATE)
    /**
     * Holds what the runtime was last started with: config JSON, config sequence number, allowed
     * destinations and engine.
     */
    private val runtimeState get() = app.getSharedPreferences("runtime_start_state", Context.MODE_PRIVATE)

    @Before fun up() {
        StandIns.start(withEngine = false)
    }

    @After fun down() {
        AppServices.destroyAll()
        StandIns.stop()
    }

    private fun diagnostics() = JSONObject(RuntimeServiceRegistry.currentCallService()!!.diagnosticStateJson)

    @Test fun startBringsTheProxyUpAndTheApiAnswersThroughIt() {
        TransportManager(app).start("172.20.0.10", 443, "u-1", "", "chrome", "flp-bootstrap", "", "")
        assertTrue(AppServices.await { PlatformNetworkService.isReady() })
        assertTrue(runBlocking { VpnAwaiter.awaitReady(app, 1_000) })
        // The exchange goes through the local SOCKS port, so it only succeeds once the proxy is
        // up.
        val result = ProvisioningClient(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT).exchangeViaSocks("boot-slot-2", "d")
        assertTrue(result.userId.startsWith("u-"))

        val runtime = RuntimeServiceRegistry.currentCallService()!!
        assertEquals(42L, runtime.ping(42L))
        assertEquals(78, runtime.versionCode)
        assertTrue(diagnostics().getBoolean("isRunning"))
        assertEquals("CONNECTED", diagnostics().getString("connectionState"))
        // The first start carries config sequence 1.
        assertEquals(1L, runtimeState.getLong("last_config_seq", 0))
    }

    @Test fun multiEntryStartUsesTheFirstAllowedEntry() {
        val entries = JSONArray(listOf("flp://u-1@172.20.0.10:443?flow=x", "flp://u-1@edge.example:8443")).toString()
        TransportManager(app).startMultiEntry(entries, true)
        assertTrue(AppServices.await { PlatformNetworkService.isReady() })
        val config = JSONObject(runtimeState.getString("last_config_json", null)!!)
        assertEquals(listOf("172.20.0.10", "edge.example"), (0..1).map { config.getJSONArray("entries").getJSONObject(it).getString("host") })
        assertEquals(listOf("172.20.0.10:443", "edge.example:8443"), JSONArray(runtimeState.getString("last_allowed_destinations_json", null)).let { a -> (0 until a.length()).map(a::getString) })
    }

    @Test fun atomicRestartRunsWhenAllowedAndIsDeferredAfterARollback() {
        val transport = TransportManager(app)
        transport.start("172.20.0.10", 443, "u-1", "", "chrome", "flp-bootstrap", "", "")
        assertTrue(AppServices.await { PlatformNetworkService.isReady() })
        // A restart reruns the runtime with the next sequence number, 1 then 2.
        assertTrue(transport.restartRuntimeForFlpAtomicProvisioning())
        assertTrue(AppServices.await { PlatformNetworkService.isReady() && runtimeState.getLong("last_config_seq", 0) == 2L })
        assertTrue(diagnostics().getBoolean("isRunning"))

        // A rollback recorded just now makes the next atomic restart return false instead of
        // restarting.
        prefs.edit().putLong(PlatformNetworkService.KEY_LAST_ROLLBACK_AT_MS, System.currentTimeMillis()).commit()
        assertFalse(transport.restartRuntimeForFlpAtomicProvisioning())
    }

    @Test fun staleStopIsIgnoredAndAStartOutsideTheAllowListIsRefused() {
        // Sends the intent straight to RuntimeService, bypassing TransportManager, so sequence
        // numbers and allow lists can be chosen freely.
        fun command(action: String, seq: Long, config: String? = null, allowed: String? = null) =
            app.startService(Intent(app, RuntimeService::class.java).setAction(action)
                .putExtra(IpcContract.EXTRA_CONFIG_SEQ, seq).putExtra(IpcContract.EXTRA_CONFIG, config)
                .putExtra(IpcContract.EXTRA_ALLOWED_DESTINATIONS_JSON, allowed))
        val config = """{"entries":[{"host":"172.20.0.10","port":443}]}"""
        command(IpcContract.ACTION_START, 5, config, """["172.20.0.10:443"]""")
        AppServices.drain()
        // A stop with sequence 3 is older than the running start (5) and is ignored. The later
        // stop (6) is applied.
        command(IpcContract.ACTION_STOP, 3)
        AppServices.drain()
        assertTrue(diagnostics().getBoolean("isRunning"))
        command(IpcContract.ACTION_STOP, 6)
        AppServices.drain()
        assertEquals("DISCONNECTED", diagnostics().getString("connectionState"))

        command(IpcContract.ACTION_START, 7, config, """["other.example:443"]""")
        AppServices.drain()
        assertFalse(diagnostics().getBoolean("isRunning"))
    }

    @Test fun aCallStartsAndHangsUpThroughTheClientAndAMissingMicrophoneIsAskedFor() {
        val statuses = mutableListOf<String>()
        val client = RuntimeCallClient(app, object : RuntimeCallClient.Listener {
            override fun onCallStatus(text: String) { statuses += text }
            override fun onSignalingBridgeChanged(bridge: IFlpSignalingBridge?) = Unit
            override fun onRuntimeVersionMismatch(currentVersion: Int, requiredVersion: Int, buildId: String) = Unit
            override fun onRuntimeVersionCompatible(currentVersion: Int, buildId: String) = Unit
            override fun onIpcReconciliationFailure(localCallId: String?, runtimeCallId: String?) = Unit
            override fun onIpcCriticalFailure(reason: String) = Unit
        }).also { it.initialize() }
        // started before the runtime is up: queued, then started there once the client connects
        assertFalse(client.startOutgoingCall("c-1"))
        TransportManager(app).start("172.20.0.10", 443, "u-1", "", "chrome", "flp-bootstrap", "", "")
        // Without RECORD_AUDIO, the queued call fails with this status and the runtime opens its
        // permission activity. No call is left running.
        assertTrue(AppServices.await { "Error: Microphone permission required" in statuses })
        assertEquals(RuntimePermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val runtime = RuntimeServiceRegistry.currentCallService()!!
        assertEquals(null, runtime.currentCallId)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the permission is granted the call starts at once: currentCallId is set when
        // startOutgoingCall returns.
        assertTrue(client.startOutgoingCall("c-2"))
        assertEquals("c-2", runtime.currentCallId)
        client.hangup("c-2")
        assertEquals(null, runtime.currentCallId)
        client.release()
    }

    @Test fun permissionActivityRestartsTheRuntimeFromTheCachedConfig() {
        // Seeds a cached config at sequence 4 for the activity to restart from.
        runtimeState.edit().putString("last_config_json", "{\"entries\":[]}").putLong("last_config_seq", 4L)
            .putString("last_transport_engine", "flp").commit()
        val activity = Robolectric.buildActivity(RuntimePermissionActivity::class.java,
            Intent(app, RuntimePermissionActivity::class.java).putExtra("restart_from_foreground", true)).create().get()
        val stop = shadowOf(app).nextStartedService
        assertEquals(IpcContract.ACTION_STOP, stop.action)
        // The stop and the later start both carry 5, one above the cached sequence.
        assertEquals(5L, stop.getLongExtra(IpcContract.EXTRA_CONFIG_SEQ, 0))
        // The start is sent only after a delay, so the looper is advanced by 5 s before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val start = shadowOf(app).nextStartedService
        assertEquals(IpcContract.ACTION_START, start.action)
        assertEquals("{\"entries\":[]}", start.getStringExtra(IpcContract.EXTRA_CONFIG))
        assertEquals(5L, start.getLongExtra(IpcContract.EXTRA_CONFIG_SEQ, 0))
        assertTrue(activity.isFinishing)
    }
}
