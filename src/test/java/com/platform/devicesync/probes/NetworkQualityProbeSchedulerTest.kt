package com.platform.devicesync.probes

import android.app.job.JobScheduler
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkQualityProbeSchedulerTest {
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = app.getSharedPreferences(NetworkQualityProbeScheduler.PREFS, Context.MODE_PRIVATE)
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!

    @Before fun up() { StandIns.start() }
    @After fun down() = StandIns.stop()

    @Test fun reconcileFollowsTheSettings() {
        // With auto refresh unset, no job is scheduled.
        NetworkQualityProbeScheduler.reconcile(app)
        assertNull(jobs.getPendingJob(NetworkQualityProbeScheduler.JOB_ID))
        prefs.edit().putBoolean(NetworkQualityProbeScheduler.KEY_AUTO_REFRESH, true).putInt(NetworkQualityProbeScheduler.KEY_INTERVAL_MINUTES, 5).commit()
        NetworkQualityProbeScheduler.reconcile(app)
        // 5 minutes comes back as 15, the shortest periodic interval JobScheduler allows.
        assertEquals(15 * 60_000L, jobs.getPendingJob(NetworkQualityProbeScheduler.JOB_ID)!!.intervalMillis)
        prefs.edit().putInt(NetworkQualityProbeScheduler.KEY_INTERVAL_MINUTES, 60).commit()
        // Reconciling again replaces the pending job with the new interval.
        NetworkQualityProbeScheduler.reconcile(app)
        assertEquals(60 * 60_000L, jobs.getPendingJob(NetworkQualityProbeScheduler.JOB_ID)!!.intervalMillis)
        prefs.edit().putBoolean(NetworkQualityProbeScheduler.KEY_AUTO_REFRESH, false).commit()
        // Turning auto refresh off cancels the job.
        NetworkQualityProbeScheduler.reconcile(app)
        assertNull(jobs.getPendingJob(NetworkQualityProbeScheduler.JOB_ID))
    }
}
