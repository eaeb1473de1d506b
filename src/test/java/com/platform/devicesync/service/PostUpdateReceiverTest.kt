package com.platform.devicesync.service

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostUpdateReceiverTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("hotline", Context.MODE_PRIVATE)

    @Test fun updateSchedulesRecoveryAndStartsTheCallServiceOnlyWhenProvisioned() {
        // sent as the system and the app send them, matched by the manifest's filter
        fun send(action: String) {
            // Restricting the intent to this package lets the manifest-declared receiver get it.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            // Idling the main looper delivers the broadcast before the assertions run.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Without stored credentials, the recovery action only records the pending flag and starts
        // no service.
        send(PostUpdateReceiver.ACTION_POST_UPDATE_RECOVERY)
        assertTrue(prefs.getBoolean(PostUpdateReceiver.PREF_PENDING_POST_UPDATE_RECOVERY, false))
        assertNull(shadowOf(app).nextStartedService)

        prefs.edit().putString("my_id", "u-1").putString("access_token", "at-1").commit()
        send(Intent.ACTION_MY_PACKAGE_REPLACED)
        // The stored reason is the action of the broadcast that triggered recovery.
        assertEquals(Intent.ACTION_MY_PACKAGE_REPLACED, prefs.getString(PostUpdateReceiver.PREF_POST_UPDATE_RECOVERY_REASON, null))
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
