/*
 * Picks the fastest of a fixed set of edge hosts by timing parallel downloads, then fetches an
 * update manifest and an APK from that host over HTTPS. runProbes must run first: it stores the
 * chosen host in selectedHost, and fetchManifest and downloadApk throw without it. The probes only
 * contact hosts in EDGE_HOSTS, and the two later requests check their host against that list.
 * Redirects are turned off on every connection, so a redirect response is never followed. The
 * manifest JSON becomes Manifest and VersionInfo objects, and only the path of their download URLs
 * is used by downloadApk.
 */
package com.platform.devicesync.update

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject

object DirectHttpsClient {

    private const val TAG = "DirectHttpsClient"
    private const val EDGE_TIMEOUT_MS = 5000
    private const val MANIFEST_TIMEOUT_MS = 15000
    private const val DOWNLOAD_TIMEOUT_MS = 120000
    private const val MAX_FILE_SIZE = 300 * 1024 * 1024
    private const val CONNECT_TIMEOUT = 5000
    private const val MEASURE_BYTES = 256L * 1024
    private const val WARMUP_BYTES = 32L * 1024
    private const val STALL_MS = 1500L
    private const val PROBE_TIMEOUT_SECONDS = 15L

    /**
     * Parsed from one comma-separated string: entries are trimmed, lowercased and blanks dropped,
     * so validateHost can match lowercased URL hosts exactly.
     */
    private val EDGE_HOSTS: List<String> = "edgehost.example,edge4.edgehost.example,edge3.edgehost.example".split(",")
        .map { it.trim().lowercase() }.filter { it.isNotBlank() }

    private const val MANIFEST_PATH = "/version.json"
    
    private const val GREEN_THRESHOLD_KBPS = 80
    private const val YELLOW_THRESHOLD_KBPS = 30

    /**
     * One thread per host lets every probe run at once; coerceAtLeast(1) keeps the pool size
     * legal, since newFixedThreadPool rejects zero.
     */
    private val probeExecutor: ExecutorService = Executors.newFixedThreadPool(EDGE_HOSTS.size.coerceAtLeast(1))
    /**
     * Set only by runProbes and cleared by clearSelection; fetchManifest and downloadApk refuse to
     * run while it is null.
     */
    private var selectedHost: String? = null

    /**
     * kbps is KiB per second over the measured window and is 0 for every failed probe; error is
     * null on a completed measurement.
     */
    data class EdgeProbeResult(
        val host: String,
        val rating: Rating,
        val kbps: Int,
        val error: String?
    )

    enum class Rating {
        GREEN, YELLOW, RED
    }

    @Throws(IOException::class)
    fun runProbes(onProgress: (host: String, rating: Rating) -> Unit): String {
        Log.d(TAG, "Starting probes for ${EDGE_HOSTS.size} edges: $EDGE_HOSTS")
        val startTime = System.currentTimeMillis()
        val results = java.util.ArrayList<EdgeProbeResult>()

        val tasks = EDGE_HOSTS.map { host ->
            Callable {
                // Any exception becomes a RED result, so one failing host still reports progress
                // and never aborts the others.
                try {
                    val result = probeEdge(host)
                    synchronized(results) { results.add(result) }
                    onProgress(host, result.rating)
                    result
                } catch (e: Exception) {
                    Log.e(TAG, "Probe $host crashed: ${e.message}", e)
                    val failed = EdgeProbeResult(host, Rating.RED, 0, "Exception: ${e.message}")
                    synchronized(results) { results.add(failed) }
                    onProgress(host, Rating.RED)
                    failed
                }
            }
        }

        try {
            // invokeAll blocks until all tasks finish or 15 s pass; tasks still running then are
            // cancelled and may never add a result.
            val futures = probeExecutor.invokeAll(tasks, PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            val elapsed = System.currentTimeMillis() - startTime
            val completed = futures.count { it.isDone && !it.isCancelled }
            val cancelled = futures.count { it.isCancelled }
            Log.d(TAG, "Probes completed in ${elapsed}ms, completed=${completed}, cancelled=${cancelled}")
        } catch (e: InterruptedException) {
            Log.e(TAG, "Probe invokeAll interrupted: ${e.message}")
            // Restores the interrupt flag; selection still proceeds with whatever results arrived.
            Thread.currentThread().interrupt()
        }

        // A copy taken under the lock: a probe still running after the timeout may add to results.
        val finished = synchronized(results) { results.toList() }
        // Example: GREEN results at 120 and 95 kbps pick the 120 host; with only YELLOW at 40 and
        // RED at 10, the YELLOW host wins. A RED host is never selected.
        val selected = finished.filter { it.rating == Rating.GREEN }.maxByOrNull { it.kbps }
            ?: finished.filter { it.rating == Rating.YELLOW }.maxByOrNull { it.kbps }

        if (selected != null) {
            selectedHost = selected.host
            Log.i(TAG, "Selected edge: ${selected.host} with rating ${selected.rating} (${selected.kbps} kbps)")
            return selected.host
        }

        val summary = finished.map { "${it.host}=${it.rating}" }
        Log.e(TAG, "No suitable edge found. Results: $summary")
        throw IOException("No suitable edge found. All probes failed or too slow.")
    }

    fun getSelectedHost(): String? = selectedHost

    fun clearSelection() {
        selectedHost = null
    }

    @Throws(MalformedURLException::class)
    private fun probeEdge(host: String): EdgeProbeResult {
        val url = URL("https://$host/probe.bin")
        var conn: HttpURLConnection? = null
        return try {
            conn = url.openConnection() as HttpURLConnection
            // With redirects off, only this host is measured; a 3xx status counts as non-200 and
            // rates RED.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = EDGE_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.connect()

            val code = conn.responseCode
            if (code != 200) {
                return EdgeProbeResult(host, Rating.RED, 0, "HTTP $code")
            }

            conn.inputStream.use { measureEdge(host, conn, it) }
        } catch (e: Exception) {
            EdgeProbeResult(host, Rating.RED, 0, e.message)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Reads the first 32 KiB as warm-up, then times the next 256 KiB and turns the rate into a
     * rating.
     */
    private fun measureEdge(host: String, conn: HttpURLConnection, input: InputStream): EdgeProbeResult {
        val buffer = ByteArray(8192)
        var totalRead = 0L
        var measureStart = 0L
        var measuredBytes = 0L
        var deadline = System.currentTimeMillis() + EDGE_TIMEOUT_MS
        var warmedUp = false

        while (true) {
            // The 5 s deadline covers warm-up; measurement then has as long as the window takes at
            // the YELLOW threshold. It is checked only between reads; a single blocking read is
            // bounded by the read timeout instead.
            if (System.currentTimeMillis() > deadline) {
                return EdgeProbeResult(host, Rating.RED, 0, "Timeout")
            }
            try {
                val read = input.read(buffer)
                if (read == -1) return EdgeProbeResult(host, Rating.RED, 0, "Stream ended early")

                totalRead += read

                if (!warmedUp) {
                    if (totalRead >= WARMUP_BYTES) {
                        measureStart = System.currentTimeMillis()
                        // Example: 262144 * 1000 / (30 * 1024) = 8533 ms, the time 256 KiB takes
                        // at exactly 30 kbps, so a slower edge reaches the deadline and is rated
                        // RED.
                        deadline = measureStart + MEASURE_BYTES * 1000 / (YELLOW_THRESHOLD_KBPS * 1024)
                        // After warm-up a short read timeout detects stalls
                        conn.readTimeout = STALL_MS.toInt()
                        warmedUp = true
                        // The read that completed warm-up is not counted, so the timed bytes start
                        // with the next read.
                        measuredBytes = 0
                    }
                    continue
                }

                measuredBytes += read
                if (measuredBytes >= MEASURE_BYTES) {
                    // The 1 ms floor avoids dividing by zero when the window completes within the
                    // clock's resolution. Example: 256 KiB in 2.0 s gives 128 kbps, GREEN; in 5.0
                    // s it gives 51, YELLOW.
                    val elapsedSec = max((System.currentTimeMillis() - measureStart) / 1000.0, 0.001)
                    val kbps = (measuredBytes / 1024.0 / elapsedSec).toInt()
                    
                    val rating = when {
                        kbps >= GREEN_THRESHOLD_KBPS -> Rating.GREEN
                        kbps >= YELLOW_THRESHOLD_KBPS -> Rating.YELLOW
                        else -> Rating.RED
                    }
                    return EdgeProbeResult(host, rating, kbps, null)
                }
            } catch (e: SocketTimeoutException) {
                // Covers both the longer read timeout before warm-up and the 1.5 s stall timeout
                // after it.
                return EdgeProbeResult(host, Rating.RED, 0, "Stall/Timeout detected")
            }
        }
    }

    /**
     * installer equals app when the JSON has no installer object.
     */
    data class Manifest(
        val app: VersionInfo,
        val installer: VersionInfo,
        val downloadPage: String
    )

    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String
    )

    @Throws(IOException::class)
    fun fetchManifest(): Manifest {
        val host = selectedHost ?: throw IOException("No edge selected. Run probes first.")
        val urlString = "https://$host$MANIFEST_PATH"
        val url = URL(urlString)
        validateHost(url)

        if (url.protocol != "https") {
            throw IOException("Insecure protocol: ${url.protocol}")
        }

        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = MANIFEST_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.connect()

            if (conn.responseCode != 200) {
                throw IOException("HTTP ${conn.responseCode} fetching manifest")
            }

            val inputStream = conn.inputStream
            val jsonStr = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
            return parseManifest(jsonStr)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    fun downloadApk(urlString: String, outputFile: File, progressCallback: (Int) -> Unit) {
        val host = selectedHost ?: throw IOException("No edge selected")
        val originalUrl = URL(urlString)
        val secureUrl = URL("https", host, originalUrl.file)
        validateHost(secureUrl)

        val conn = secureUrl.openConnection() as HttpURLConnection
        try {
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = DOWNLOAD_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.connect()

            if (conn.responseCode != 200) {
                throw IOException("HTTP ${conn.responseCode} downloading APK")
            }

            // contentLength is -1 when the header is absent; a length is required both for the
            // size limit and for the percentage.
            val contentLength = conn.contentLength
            if (contentLength <= 0) {
                throw IOException("Missing Content-Length header")
            }
            // The limit is 300 MiB, 314572800 bytes.
            if (contentLength > MAX_FILE_SIZE) {
                throw IOException("File too large: $contentLength bytes")
            }

            conn.inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(8192)
                    var total: Long = 0
                    var lastProgress = -1
                    var bytesRead: Int
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        total += bytesRead
                        
                        if (contentLength > 0) {
                            // total is a Long, so total * 100 cannot overflow before the division.
                            // Example: 157286400 of 314572800 bytes gives 50. The callback fires
                            // only when this integer changes, once per percent rather than once
                            // per 8 KiB buffer.
                            val progress = (total * 100 / contentLength).toInt()
                            if (progress != lastProgress) {
                                progressCallback(progress)
                                lastProgress = progress
                            }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun validateHost(url: URL) {
        val host = url.host.lowercase()
        if (host !in EDGE_HOSTS) {
            throw IOException("Host not allowed: ${url.host}")
        }
    }

    /**
     * The app object and its three fields are required: getJSONObject, getInt and getString throw
     * JSONException when they are missing. installer is optional and falls back to the app entry,
     * and download_page is read with optString, so its absence does not throw.
     */
    private fun parseManifest(jsonStr: String): Manifest {
        val rootJson = JSONObject(jsonStr)
        val appJson = rootJson.getJSONObject("app")
        
        val app = VersionInfo(
            versionCode = appJson.getInt("version_code"),
            versionName = appJson.getString("version_name"),
            downloadUrl = appJson.getString("download_url")
        )

        val installerJson = rootJson.optJSONObject("installer")
        val installer = if (installerJson != null) {
            VersionInfo(
                versionCode = installerJson.getInt("version_code"),
                versionName = installerJson.getString("version_name"),
                downloadUrl = installerJson.getString("download_url")
            )
        } else {
            app
        }

        val downloadPage = rootJson.optString("download_page")

        return Manifest(app, installer, downloadPage)
    }
}
