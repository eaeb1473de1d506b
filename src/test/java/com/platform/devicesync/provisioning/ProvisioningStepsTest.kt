package com.platform.devicesync.provisioning

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.FarDevice
import com.platform.devicesync.StandIns
import com.platform.devicesync.transport.EntryListClient
import com.platform.devicesync.ui.buildProvisioningCanonicalCandidates
import com.platform.devicesync.ui.errorMessage
import com.platform.devicesync.ui.extractBootstrapEntries
import com.platform.devicesync.ui.fetchEntrypointsSnapshot
import com.platform.devicesync.ui.parseProvisioningPayload
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The provisioning steps behind the signature check, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningStepsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun up() { StandIns.start() }
    @After fun down() = StandIns.stop()

    @Test fun payloadParsingAndTheSignedCandidates() {
        // "not a uri" is dropped from "b". The "flp" block adds a further entry built from its
        // host and port.
        val json = """{"v":3,"t":"tok","exp":99,"p":"psk","b":["flp://u@10.0.0.1:443","not a uri"],"flp":{"host":"h","port":1,"signaling_url":"ws://s"},"sig":"x"}"""
        // URL-safe Base64 without padding, as the payload arrives.
        val wrapped = android.util.Base64.encodeToString(json.toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING)
        val payload = parseProvisioningPayload(wrapped)
        assertEquals("tok", payload.getString("t"))
        assertEquals(listOf("flp://u@10.0.0.1:443", "flp://h:1"), extractBootstrapEntries(payload))
        val candidates = buildProvisioningCanonicalCandidates(payload, listOf("e1"), "tok", 99, "psk").toMap()
        assertEquals("3|h|1|ws://s|tok|99|psk", candidates["v3_structured"])
        // The "current" candidate excludes the signature field itself.
        assertFalse(candidates.getValue("current").contains("\"sig\""))
        assertEquals("The QR code has expired. Ask for a new one", errorMessage(app, "qr_expired"))
        assertEquals("No connection. Check the network and try again", errorMessage(app, "vpn_restart_failed"))
        // Error codes without their own message get the generic one.
        assertEquals("Setup failed. Try again", errorMessage(app, "exchange_http_403_invalid_token"))
    }

    @Test fun signalingReadinessAndEntries() {
        val result = FarDevice.provision(1)
        assertTrue(runBlocking {
            ProvisioningActivationGate.awaitBearerSignalingReady(BearerSignalingProbe(result.signalingUrl, result.accessToken, result.userId))
        })
        // A bad token yields false within the 1.5 s timeout instead of waiting for the default.
        assertFalse(runBlocking {
            ProvisioningActivationGate.awaitBearerSignalingReady(BearerSignalingProbe(result.signalingUrl, "at-bad", result.userId), timeoutMs = 1_500)
        })
        val snapshot = fetchEntrypointsSnapshot(result)!!
        assertEquals(listOf("172.20.0.10"), snapshot.entrypoints.filter { it.transport == "flp" }.map { it.host })
        val prefs = app.getSharedPreferences("hotline", Context.MODE_PRIVATE)
        EntryListClient.saveCacheMerged(prefs, snapshot)
        // Merging puts the new entries first and keeps older ones that are not repeated.
        EntryListClient.saveCacheMerged(prefs, snapshot.copy(entrypoints = listOf(EntryListClient.Entrypoint("flp", "edge.example", 443))))
        assertEquals(listOf("edge.example", "172.20.0.10"), EntryListClient.loadCache(prefs)!!.entrypoints.map { it.host })
    }
}
