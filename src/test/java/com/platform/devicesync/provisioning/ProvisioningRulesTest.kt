package com.platform.devicesync.provisioning

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningRulesTest {
    /**
     * The defaults make an accepted contract, and each case changes one field from them.
     */
    private fun contract(
        mode: String = "flp_native",
        restartRequired: Boolean = false,
        restartMode: String = "none",
        policyEpoch: Int = 3,
        identityReady: Boolean = true,
        healthProfile: String = "steady_state",
    ) = ProvisioningClient.ContinuationContract(
        mode, restartRequired, restartMode, policyEpoch, identityReady, true, healthProfile, "psk"
    ).toExchangeContinuationDto()

    /**
     * Returns the rejection message, or null when decide accepts the contract.
     */
    private fun rejection(dto: ExchangeContinuationDto): String? =
        runCatching { ProvisioningPostExchangeDecider.decide(dto, null) }.exceptionOrNull()?.message

    @Test fun continuationContractDecidesRestartOrRejects() {
        // The legacy entry is reported as present, but the decision ignores it.
        val plain = ProvisioningPostExchangeDecider.decide(contract(), "legacy-entry")
        assertFalse(plain.decision.requiresFlpAtomicRestart)
        assertEquals("ready", plain.decision.nextState)
        assertTrue(plain.legacyFieldPresent)
        assertFalse(plain.legacyFieldUsedForDecision)

        // An flp_atomic restart commits before restarting and moves to restarting_vpn.
        val atomic = ProvisioningPostExchangeDecider.decide(contract(restartRequired = true, restartMode = "flp_atomic"), "").decision
        assertTrue(atomic.requiresFlpAtomicRestart)
        assertTrue(atomic.commitBeforeRestart)
        assertEquals("restarting_vpn", atomic.nextState)

        assertEquals("post_exchange_invalid_continuation_mode", rejection(contract(mode = "legacy")))
        assertEquals("post_exchange_invalid_policy_epoch", rejection(contract(policyEpoch = -1)))
        assertEquals("post_exchange_invalid_health_profile", rejection(contract(healthProfile = "fast")))
        // identityReady false with the steady_state profile is refused. Epoch 0 with
        // bootstrap_safe, below, is accepted.
        assertEquals("post_exchange_invalid_bootstrap_health_profile", rejection(contract(identityReady = false)))
        assertTrue(ProvisioningPostExchangeDecider.decide(contract(policyEpoch = 0, healthProfile = "bootstrap_safe"), null).decision.nextState == "ready")
        // A required restart with mode "none" contradicts itself.
        assertEquals("post_exchange_invalid_restart_contract", rejection(contract(restartRequired = true, restartMode = "none")))
    }

    @Test fun runtimeEntryUriParses() {
        // Surrounding whitespace and the newline are trimmed. fingerprint and serverName fall back
        // to "chrome" and "flp-bootstrap" when absent.
        val entry = RuntimeEntryParser.parseEntryConfig(" flp://u-1@edge.example:8443?flow=xtls \n")
        assertEquals("edge.example", entry.serverHost)
        assertEquals(8443, entry.serverPort)
        assertEquals("u-1", entry.uuid)
        assertEquals("xtls", entry.flow)
        assertEquals("chrome", entry.fingerprint)
        assertEquals("flp-bootstrap", entry.serverName)
        // a host name that java.net.URI cannot take still parses through the fallback
        assertEquals("edge_1.example", RuntimeEntryParser.parseEntryConfig("flp://edge_1.example:443").serverHost)
        // No default port is assumed.
        assertEquals("missing_port", runCatching { RuntimeEntryParser.parseEntryConfig("flp://edge.example") }.exceptionOrNull()?.message)
        assertEquals("missing_host", runCatching { RuntimeEntryParser.parseEntryConfig("") }.exceptionOrNull()?.message)
    }

    @Test fun membersMapToFourUiSlotsInSlotOrderWithoutMe() {
        // Members arrive out of slot order and include the current user and one with an empty id.
        val members = listOf(
            FamilyApiClient.Member(3, "u-c", "C", "NORDIC"),
            FamilyApiClient.Member(1, "u-me", "Me", isCurrentUser = true),
            FamilyApiClient.Member(2, "u-b", "B"),
            FamilyApiClient.Member(4, "", "nobody"),
        )
        val slots = mapMembersToUiSlots(members, "u-me")
        // The current user is dropped, the rest sort by slot, and the list is padded with empty
        // ids to four.
        assertEquals(listOf("u-b", "u-c", "", ""), slots.map { it.userId })

        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hotline", Context.MODE_PRIVATE)
        // The stale slot4 value must be overwritten with an empty id.
        prefs.edit().putString("slot4_user_id", "stale").also { writeUiSlotMapping(it, slots, "LAVENDER") }.apply()
        assertEquals("u-c", prefs.getString("slot2_user_id", null))
        assertEquals("NORDIC", prefs.getString("slot2_palette", null))
        // A member without a palette gets "DEFAULT".
        assertEquals("DEFAULT", prefs.getString("slot1_palette", null))
        assertEquals("", prefs.getString("slot4_user_id", null))
        assertEquals("LAVENDER", prefs.getString("my_palette", null))
        assertEquals(SLOT_MAPPING_VERSION, prefs.getInt(SLOT_MAPPING_PREF_KEY, 0))
    }
}
