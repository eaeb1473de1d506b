package com.platform.devicesync.probes

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/** Runs the scheduled network probe off the main thread. */
class NetworkProbeJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "network-probe") {
            runCatching { NetworkQualityProbeScheduler.runProbe(applicationContext) }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
