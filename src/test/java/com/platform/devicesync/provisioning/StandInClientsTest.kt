package com.platform.devicesync.provisioning

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.FarDevice
import com.platform.devicesync.StandIns
import com.platform.devicesync.auth.AuthManager
import com.platform.devicesync.config.CoreConfig
import com.platform.stubs.server.StandInServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandInClientsTest {
    private lateinit var server: StandInServer
    private val host = CoreConfig.LOCALHOST
    private val port = CoreConfig.LOCAL_SOCKS_PORT
    /**
     * All clients go through the app's SOCKS port that StandIns.start() serves.
     */
    private val family = FamilyApiClient(host, port)

    @Before fun up() { server = StandIns.start() }
    @After fun down() = StandIns.stop()

    private fun exchange(slot: Int) = ProvisioningClient(host, port).exchangeViaSocks("boot-slot-$slot", "device-$slot")

    /**
     * Returns null when the block succeeds or throws another exception type.
     */
    private fun apiError(block: () -> Unit): FamilyApiClient.ApiException? =
        runCatching(block).exceptionOrNull() as? FamilyApiClient.ApiException

    @Test fun exchangeRedeemsABootstrapTokenOnce() {
        val result = exchange(2)
        assertTrue(result.userId.startsWith("u-"))
        assertEquals(2, result.slotIndex)
        assertEquals(CoreConfig.SIGNALING_WS_URL, result.signalingUrl)
        assertEquals("flp_native", result.continuation.mode)
        // A second redeem of the same bootstrap token is refused with 403.
        val again = runCatching { exchange(2) }.exceptionOrNull()
        assertEquals("exchange_http_403_invalid_token", again?.message)
    }

    @Test fun authManagerRefreshesAnExpiredTokenAndForgetsTokensOnA401() = runBlocking {
        val result = exchange(2)
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hotline", Context.MODE_PRIVATE)
        // An issue time of 1 ms puts the 3,600 s token long past expiry, so getAccessToken must
        // refresh.
        prefs.edit().putString("access_token", result.accessToken).putString("refresh_token", result.refreshToken)
            .putString("device_id", "device-2").putInt("expires_in", 3600).putLong("token_issued_at", 1L).commit()
        // StandIns.start cleared the singleton, so this instance reads the prefs written above.
        val auth = AuthManager.getInstance(ApplicationProvider.getApplicationContext())
        val fresh = auth.getAccessToken()!!
        assertNotEquals(result.accessToken, fresh)
        // The refreshed token is accepted, and only slot 2 is claimed.
        assertEquals(2, family.fetchUiConfig(fresh).members.single().slot)

        prefs.edit().putString("refresh_token", "rt-unknown").commit()
        // An unknown refresh token gives null, and the stored refresh token is removed.
        assertNull(auth.refreshAccessToken())
        assertNull(prefs.getString("refresh_token", null))
    }

    @Test fun familyConfigAndCabinetSaveKeepAdminAndVersionRules() {
        val admin = exchange(1)
        val member = exchange(3)
        val config = family.fetchUiConfig(member.accessToken)
        // Only claimed slots 1 and 3 are listed, and the caller's entry is flagged as current.
        assertEquals(listOf(1, 3), config.members.map { it.slot })
        assertTrue(config.members.single { it.slot == 3 }.isCurrentUser)
        val summary = family.fetchFamilySummary(admin.accessToken)
        assertEquals(listOf(true, false, true, false), summary.slots.map { it.isClaimed })
        assertTrue(family.fetchIsFamilyAdmin(admin.accessToken, admin.userId))
        assertFalse(family.fetchIsFamilyAdmin(member.accessToken, member.userId))

        // Built on the version just read. The save succeeds only against that version.
        val request = FamilyApiClient.CabinetSaveRequest(
            config.version, "6k", "soft", listOf(FamilyApiClient.CabinetSlotUpdate(3, displayName = "Anna")),
        )
        // Only the admin may save.
        assertEquals("admin_required", apiError { family.saveFamilyCabinet(member.accessToken, request) }?.errorCode)
        val saved = family.saveFamilyCabinet(admin.accessToken, request)
        // Each save bumps the version by one.
        assertEquals(config.version + 1, saved.newVersion)
        val after = family.fetchUiConfig(member.accessToken)
        assertEquals("Anna", after.members.single { it.slot == 3 }.name)
        assertEquals("6k", after.msapCodecMode)
        // Resending the same request carries the old version, so it conflicts with 409.
        val conflict = apiError { family.saveFamilyCabinet(admin.accessToken, request) }
        assertEquals(409, conflict?.statusCode)
        assertEquals("config_conflict", conflict?.errorCode)
    }

    @Test fun invitesReprovisioningAndWebLogin() {
        val admin = exchange(1)
        val member = exchange(2)
        // Slot 2 is already claimed.
        assertEquals("no_free_slots", apiError { family.createInvite(admin.accessToken, 2) }?.errorCode)
        val invite = family.createInvite(admin.accessToken, 4)
        assertEquals(4, invite.targetSlot)
        assertTrue(invite.expiresAt.endsWith("Z"))
        val png = java.util.Base64.getDecoder().decode(invite.qrDataBase64)
        assertEquals("PNG", String(png, 1, 3))
        // A slot may hold only one active invite.
        assertEquals("active_invite_exists", apiError { family.createInvite(admin.accessToken, 4) }?.errorCode)
        // The admin's own slot cannot be reprovisioned.
        assertEquals("admin_slot_reprovision_forbidden", apiError { family.reprovision(admin.accessToken, 1) }?.errorCode)
        family.reprovision(admin.accessToken, 2)
        // After reprovisioning, the old device's token reports device_deactivated.
        val gone = runCatching { family.fetchUiConfig(member.accessToken) }.exceptionOrNull()
        assertEquals("device_deactivated", gone?.message)

        // The challenge is fetched over plain HTTP, not through the SOCKS port.
        val page = OkHttpClient().newCall(
            Request.Builder().url("http://127.0.0.1:3000/web/auth/challenge").post(ByteArray(0).toRequestBody()).build()
        ).execute().use { JSONObject(it.body!!.string()) }
        val challenge = page.getString("challenge")
        family.verifyWebLogin(admin.accessToken, challenge)
        assertTrue(server.isChallengeApproved(challenge))
        // A challenge can be verified only once.
        assertEquals("invalid_challenge", apiError { family.verifyWebLogin(admin.accessToken, challenge) }?.errorCode)
    }

    @Test fun signalingRoutesCallsPushesPresenceAndRecordsMissedCalls() {
        val caller = exchange(1)
        val callee = exchange(2)
        val calleeDevice = FarDevice(callee).connect()
        assertEquals("connected", calleeDevice.nextEvent())
        // The first ping after connecting has sequence 1.
        assertEquals("pong:1", calleeDevice.nextEvent())
        val callerDevice = FarDevice(caller).connect()
        // The connecting caller is told the callee is present, and the callee sees the caller come
        // online.
        assertEquals(callee.userId, callerDevice.next("presence").getString("user_id"))
        assertEquals("online", calleeDevice.next("presence").getString("status"))

        callerDevice.send("invite", callee.userId, "c-1")
        assertEquals(caller.userId, calleeDevice.next("invite").getString("from"))
        calleeDevice.send("reject", caller.userId, "c-1")
        assertEquals(callee.userId, callerDevice.next("reject").getString("from"))

        // A rejected call is recorded as missed for the callee, from slot 1.
        val missed = family.fetchMissedCalls(callee.accessToken).single()
        assertEquals("c-1", missed.callId)
        assertEquals(1, missed.fromSlot)
        assertTrue(family.markMissedCallAsSeen(callee.accessToken, "c-1"))
        assertTrue(family.fetchMissedCalls(callee.accessToken).single().seen)
        callerDevice.client.disconnect()
        calleeDevice.client.disconnect()

        // A wrong token surfaces as an HTTP 401 error as the first event.
        assertEquals("error:401", FarDevice(caller, token = "at-wrong").connect().nextEvent())
    }
}
