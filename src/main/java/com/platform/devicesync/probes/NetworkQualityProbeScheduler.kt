package com.platform.devicesync.probes

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.platform.devicesync.call.RuntimeCallClient
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.debug.HttpDownloadProbe
import com.platform.devicesync.provisioning.RuntimeEntryParser
import com.platform.devicesync.transport.PlatformNetworkService
import com.platform.runtime.RuntimeServiceRegistry
import org.json.JSONArray
import org.json.JSONObject

/**
 * The periodic network probe: scheduled or cancelled by its settings in the `network_probe_debug`
 * prefs (auto refresh, interval in minutes), it checks the SOCKS proxy and the runtime core, then
 * downloads the probe file through SOCKS from the core, the entry hosts and the public ingress,
 * and keeps the rows in the same prefs.
 */
object NetworkQualityProbeScheduler {
    const val PREFS = "network_probe_debug"
    const val KEY_AUTO_REFRESH = "auto_refresh"
    const val KEY_INTERVAL_MINUTES = "interval_minutes"
    const val KEY_ROWS = "rows_json"
    const val KEY_LAST_RUN_AT = "last_run_at_ms"
    const val JOB_ID = 4101
    private const val DEFAULT_INTERVAL_MINUTES = 30
    private const val MIN_INTERVAL_MINUTES = 15
    private const val TAG = "NetworkProbe"

    fun reconcile(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val jobs = context.getSystemService(JobScheduler::class.java) ?: return
        if (!prefs.getBoolean(KEY_AUTO_REFRESH, false)) {
            jobs.cancel(JOB_ID)
            return
        }
        val intervalMs = prefs.getInt(KEY_INTERVAL_MINUTES, DEFAULT_INTERVAL_MINUTES).coerceAtLeast(MIN_INTERVAL_MINUTES) * 60_000L
        if (jobs.getPendingJob(JOB_ID)?.intervalMillis == intervalMs) return
        jobs.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, NetworkProbeJobService::class.java))
                .setPeriodic(intervalMs)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
    }

    /** Runs every check once (blocking) and keeps the rows; returns them. */
    fun runProbe(context: Context): JSONArray {
        val now = System.currentTimeMillis()
        val rows = JSONArray()
        fun row(label: String, value: String, status: String) =
            rows.put(JSONObject().put("label", label).put("value", value).put("status", status).put("timestamp", now))

        val socksUp = PlatformNetworkService.socksAnswers()
        row("SOCKS", if (socksUp) "ready" else "not ready", if (socksUp) "OK" else "ERROR")
        val coreUp = runtimeCoreReady()
        row("RUNTIME", if (coreUp) "ready" else "not ready", if (coreUp) "OK" else "ERROR")

        val proxy = HttpDownloadProbe.socksProxy(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        val targets = linkedMapOf(CoreConfig.labelForHost(CoreConfig.INTERNAL_API_HOST) to "${CoreConfig.API_BASE_URL}/probe.bin")
        entryHosts(context).forEach { host ->
            CoreConfig.probeUrlForHost(host)?.let { targets.putIfAbsent(CoreConfig.labelForHost(host), it) }
        }
        targets["INGRESS"] = CoreConfig.PUBLIC_INGRESS_PROBE_URL
        targets.forEach { (label, url) ->
            val result = HttpDownloadProbe.run(url, proxy)
            val value = if (result.status == "OK") "${result.throughputKbps} KiB/s, ttfb ${result.ttfbMs} ms" else result.error.orEmpty()
            row(label, value, if (result.status == "OK") "OK" else "ERROR")
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ROWS, rows.toString()).putLong(KEY_LAST_RUN_AT, now).apply()
        Log.i(TAG, "probe run rows=${rows.length()}")
        return rows
    }

    private fun entryHosts(context: Context): List<String> {
        val raw = context.getSharedPreferences("hotline", Context.MODE_PRIVATE).getString("allowed_bootstrap_entries_json", "[]")
        val array = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { runCatching { RuntimeEntryParser.parseEntryConfig(array.getString(it)).serverHost }.getOrNull() }
    }

    /** Read from the runtime in this process without a client: a client's connect would reconcile away a running call. */
    private fun runtimeCoreReady(): Boolean =
        RuntimeCallClient.isCoreReady(runCatching { RuntimeServiceRegistry.currentCallService()?.diagnosticStateJson }.getOrNull())
}
