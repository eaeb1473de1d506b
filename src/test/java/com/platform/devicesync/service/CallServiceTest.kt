package com.platform.devicesync.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.ConnectionRequest
import android.telecom.PhoneAccountHandle
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.AppServices
import com.platform.devicesync.FarDevice
import com.platform.devicesync.ICallService
import com.platform.devicesync.StandIns
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.probes.NetworkQualityProbeScheduler
import com.platform.devicesync.provisioning.FamilyApiClient
import com.platform.devicesync.repository.MissedCallsRepository
import com.platform.devicesync.ui.BinderCallback
import com.platform.runtime.RuntimeServiceRegistry
import com.platform.runtime.telecom.HotlineConnectionService
import com.platform.runtime.telecom.HotlineTelecom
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
import org.robolectric.shadows.ShadowLog

/**
 * Each test starts from a provisioned device (slot 1) whose call service is running, has a
 * listener attached, and already reports the far device (slot 2) as present.
 */
@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("hotline", Context.MODE_PRIVATE)
    private val family = FamilyApiClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT)
    private val states = mutableListOf<CallServiceState>()
    private lateinit var me: com.platform.devicesync.provisioning.ProvisioningClient.ExchangeResult
    private lateinit var far: FarDevice
    private lateinit var service: ICallService

    @Before fun up() {
        StandIns.start(withEngine = false)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        me = StandIns.provisionedDevice(1)
        // started after an update: the call service brings the transport back
        prefs.edit().putBoolean(PostUpdateReceiver.PREF_PENDING_POST_UPDATE_RECOVERY, true).commit()
        far = FarDevice(FarDevice.provision(2)).connect()
        // Returns true only because provisionedDevice(1) has already stored this device's
        // credentials.
        assertTrue(CallService.startIfProvisioned(app, "test"))
        assertTrue(AppServices.await { CallServiceRegistry.currentCallService() != null })
        service = CallServiceRegistry.currentCallService()!!
        // Every state the service reports is appended to states in order. awaitState and the tests
        // read only its last entry.
        service.registerCallback(BinderCallback(Handler(Looper.getMainLooper()), CallService.json) { states += it })
        // Waits up to 20 s for an Idle state that shows the far user as present. Tests that call
        // or invite assume the far side is already reachable.
        assertTrue(AppServices.await(20_000) { (states.lastOrNull() as? CallServiceState.Idle)?.presenceByUserId?.get(far.account.userId) == true })
    }

    @After fun down() {
        AppServices.destroyAll()
        StandIns.stop()
    }

    /**
     * Only the latest state counts. A state of type T that was already replaced by the time of a
     * poll does not satisfy the wait.
     */
    private inline fun <reified T : CallServiceState> awaitState(): T {
        assertTrue("no ${T::class.simpleName} in $states", AppServices.await { states.lastOrNull() is T })
        return states.last() as T
    }

    /**
     * The pending post-update flag set in up() is already gone here, because the start in up()
     * consumed it. With my_id overwritten, startIfProvisioned returns false.
     */
    @Test fun unprovisionedDeviceDoesNotStartTheServiceAndAStartClearsThePostUpdateFlag() {
        assertFalse(prefs.contains(PostUpdateReceiver.PREF_PENDING_POST_UPDATE_RECOVERY))
        prefs.edit().putString("my_id", "legacy-1").commit()
        assertFalse(CallService.startIfProvisioned(app, "test"))
    }

    @Test fun outgoingCallRingsIsAcceptedAndHungUp() {
        val idle = states.last() as CallServiceState.Idle
        assertTrue(idle.connectionReady)
        assertEquals("online", idle.presenceStatusByUserId[far.account.userId])

        // Outgoing order: invite from us, then the far side's ringing, then its accept. Each reply
        // echoes the callId taken from OutgoingPreparing.
        service.startOutgoingCall(far.account.userId)
        val preparing = awaitState<CallServiceState.OutgoingPreparing>()
        val invite = far.next("invite")
        assertEquals(me.userId, invite.getString("from"))
        assertEquals("soundstream_3k", invite.getString("codec"))
        far.send("ringing", me.userId, preparing.callId)
        assertEquals(preparing.callId, awaitState<CallServiceState.OutgoingRinging>().callId)
        far.send("accept", me.userId, preparing.callId)
        assertEquals(far.account.userId, awaitState<CallServiceState.Active>().remoteUser)

        service.setSpeakerphone(true)
        // The speakerphone change is reported through a later state, so the test waits for it
        // instead of reading the current state.
        assertTrue(AppServices.await { (states.last() as? CallServiceState.Active)?.isSpeakerphoneOn == true })
        service.hangup()
        assertEquals(preparing.callId, far.next("hangup").getString("callId"))
        awaitState<CallServiceState.Idle>()
    }

    @Test fun incomingCallOpensTheAppIsAnsweredAndARejectedOneIsMissed() {
        far.send("invite", me.userId, "in-1")
        assertEquals("in-1", awaitState<CallServiceState.IncomingRinging>().callId)
        // Reads the ringing reply this device sends back for the incoming invite.
        far.next("ringing")
        // The newest call-category notification must carry a full-screen intent that opens
        // MainActivity with incoming_call and the same callId.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .last { it.category == Notification.CATEGORY_CALL }
        val open = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals("com.platform.devicesync.MainActivity", open.component!!.className)
        assertTrue(open.getBooleanExtra("incoming_call", false))
        assertEquals("in-1", open.getStringExtra("callId"))

        service.acceptIncomingCall()
        awaitState<CallServiceState.Active>()
        far.next("accept")
        far.send("hangup", me.userId, "in-1")
        awaitState<CallServiceState.Idle>()

        far.send("invite", me.userId, "in-2")
        awaitState<CallServiceState.IncomingRinging>()
        // A rejected call is sent to the far side as reject. It is stored locally as one unseen
        // missed call and also appears in the family server's missed list.
        service.rejectIncomingCall()
        far.next("reject")
        awaitState<CallServiceState.Idle>()
        val missed = MissedCallsRepository(app).all().single()
        assertEquals("in-2", missed.callId)
        assertEquals(1, MissedCallsRepository(app).unseenCount(far.account.userId))
        assertEquals(listOf("in-2"), family.fetchMissedCalls(me.accessToken).map { it.callId })
    }

    /** An incoming call from [far], answered here, up in the runtime. */
    private fun answeredCall(callId: String) {
        far.send("invite", me.userId, callId)
        awaitState<CallServiceState.IncomingRinging>()
        service.acceptIncomingCall()
        awaitState<CallServiceState.Active>()
        far.next("accept")
        // The runtime picks the call up asynchronously, so this waits until its currentCallId
        // matches.
        assertTrue(AppServices.await { RuntimeServiceRegistry.currentCallService()?.currentCallId == callId })
    }

    @Test fun postUpdateStartHangsUpAPersistedCallTheRuntimeLost() {
        answeredCall("in-1")
        // Services are torn down while the call is still active. The receiver then finds the
        // persisted call and hangs it up with reason post_update_recovery.
        AppServices.destroyAll()
        PostUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val hangup = far.next("hangup")
        assertEquals("in-1", hangup.getString("callId"))
        assertEquals("post_update_recovery", hangup.getString("reason"))
    }

    @Test fun telecomMuteAndSpeakerReachTheRuntimeAndATelecomDisconnectEndsTheCall() {
        answeredCall("in-1")
        val account = PhoneAccountHandle(ComponentName(app, HotlineConnectionService::class.java), "hotline")
        // The extras carry EXTRA_CALL_ID, so this connection is tied to the call already running
        // as in-1.
        val request = ConnectionRequest(account, null, Bundle().apply { putString(HotlineTelecom.EXTRA_CALL_ID, "in-1") })
        val connection = Robolectric.setupService(HotlineConnectionService::class.java).onCreateIncomingConnection(account, request)
        // Arguments are muted = true, route = speaker, supported routes = all.
        connection.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_ALL))
        // Mute reaching the runtime is checked through the runtime's log line.
        assertTrue(AppServices.await { ShadowLog.getLogsForTag("RuntimeCallManager").any { it.msg == "MSAP local microphone muted" } })
        val audio = app.getSystemService(AudioManager::class.java)!!
        assertTrue(audio.isSpeakerphoneOn)
        connection.onDisconnect()
        assertEquals("in-1", far.next("hangup").getString("callId"))
        awaitState<CallServiceState.Idle>()
        // Speakerphone is switched back off once the call ends.
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test fun aProbeRunDuringACallLeavesItUp() {
        answeredCall("in-1")
        // The assertions run straight after runProbe returns. The call must still be the same one
        // and still be Active.
        NetworkQualityProbeScheduler.runProbe(app)
        assertEquals("in-1", RuntimeServiceRegistry.currentCallService()!!.currentCallId)
        assertTrue(states.last() is CallServiceState.Active)
    }

    @Test fun aSecondCallerGetsBusyWhileInACall() {
        answeredCall("in-1")
        val third = FarDevice(FarDevice.provision(3)).connect()
        third.send("invite", me.userId, "in-3")
        // The busy reply names this device as sender while the first call stays Active.
        assertEquals(me.userId, third.next("busy").getString("from"))
        assertTrue(states.last() is CallServiceState.Active)
        assertTrue(AppServices.await { service.getUserBusyStatus(far.account.userId) })
    }

    @Test fun uiConfigSyncRewritesTheSlots() {
        val version = family.fetchUiConfig(me.accessToken).version
        // Saves against the version just fetched. A stale version would make the save conflict.
        val saved = family.saveFamilyCabinet(me.accessToken, FamilyApiClient.CabinetSaveRequest(
            version, "6k", "soft", listOf(FamilyApiClient.CabinetSlotUpdate(2, displayName = "Grandpa", palette = "DRACULA")),
        ))
        service.requestUiConfigSync("test", saved.newVersion)
        assertTrue(AppServices.await { prefs.getInt("config_version", 0) == saved.newVersion })
        // The cabinet's slot 2 (the far device) lands in the local slot1_* keys. This device's own
        // palette is not part of the update and stays NORDIC.
        assertEquals(far.account.userId, prefs.getString("slot1_user_id", null))
        assertEquals("Grandpa", prefs.getString("slot1_name", null))
        assertEquals("DRACULA", prefs.getString("slot1_palette", null))
        assertEquals("NORDIC", prefs.getString("my_palette", null))
        assertEquals("6k", prefs.getString("msap_codec_mode", null))
        assertEquals("soft", prefs.getString("msap_sql_mode", null))
    }
}
