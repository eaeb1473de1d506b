/*
 * Measures how fast a URL downloads, directly or through a given proxy, and reduces each attempt
 * to a short status and error code. run builds a one-off OkHttp client, asks for a fixed byte
 * range, times the first body byte, skips a warmup amount and then times a fixed measured amount.
 * Failures inside the read loop are labelled there, and other I/O errors go to sanitizeIoError.
 * socksProxy builds a Proxy that can be passed to run.
 */
package com.platform.devicesync.debug

import android.os.SystemClock
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpDownloadProbe {
    private const val WARMUP_BYTES = 32 * 1024L
    private const val MEASURE_BYTES = 256 * 1024L
    private const val EDGE_TIMEOUT_MS = 5000L
    private const val STALL_MS = 1500L
    private const val SHAPING_CUTOFF_BYTES = 16 * 1024L

    /**
     * Result of one probe: status is "OK" or "FAIL", ttfbMs is counted from the start of run, and
     * throughputKbps is set only on "OK".
     */
    data class Result(
        val url: String,
        val status: String,
        val ttfbMs: Long?,
        val throughputKbps: Int?,
        val measuredBytes: Long,
        val error: String?,
    )

    /**
     * Redirects are off, so a 3xx reply fails as http_<code>. A read that waits STALL_MS with no
     * data throws SocketTimeoutException, which run reports as a stall.
     */
    private fun buildClient(proxy: Proxy?): OkHttpClient =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(EDGE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectTimeout(EDGE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(STALL_MS, TimeUnit.MILLISECONDS)
            .apply {
                if (proxy != null) {
                    proxy(proxy)
                } else {
                    // Without an explicit proxy, bypass any system-wide proxy.
                    proxy(Proxy.NO_PROXY)
                }
            }
            .build()

    fun run(
        url: String,
        proxy: Proxy?,
    ): Result {
        val client = buildClient(proxy)
        val request =
            Request.Builder()
                .url(url)
                .get()
                .header("Range", "bytes=0-${maxOf(0L, WARMUP_BYTES + MEASURE_BYTES - 1)}")
                .build()
        // elapsedRealtime is monotonic, so clock changes during the probe do not distort the
        // timings.
        val runtimeStartMs = SystemClock.elapsedRealtime()
        var firstByteElapsedMs: Long? = null
        var totalBytes = 0L
        var warmupStartedElapsedMs: Long? = null

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Result(url, "FAIL", null, null, 0, "http_${response.code}")
                }
                val body = response.body ?: return Result(url, "FAIL", null, null, 0, "empty_body")
                body.byteStream().use { input ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val now = SystemClock.elapsedRealtime()
                        // The overall budget is checked only between reads, so one blocking read
                        // can run up to STALL_MS past it; callTimeout can also end the call, which
                        // lands in the IOException catch.
                        if (now - runtimeStartMs > EDGE_TIMEOUT_MS) {
                            // Going over budget with no body byte, or under 16 KiB, counts as a
                            // plain timeout; past that amount it is labelled throttle_suspected.
                            val errorCode = if (firstByteElapsedMs == null || totalBytes < SHAPING_CUTOFF_BYTES) "timeout" else "throttle_suspected"
                            return Result(url, "FAIL", firstByteElapsedMs?.minus(runtimeStartMs), null, totalBytes, errorCode)
                        }
                        val read =
                            try {
                                input.read(buffer)
                            } catch (_: SocketTimeoutException) {
                                // Same cutoff as above, applied to a single read that stalled for
                                // STALL_MS.
                                val errorCode = if (firstByteElapsedMs == null || totalBytes < SHAPING_CUTOFF_BYTES) "stall" else "throttle_suspected"
                                return Result(url, "FAIL", firstByteElapsedMs?.minus(runtimeStartMs), null, totalBytes, errorCode)
                            }
                        if (read <= 0) break
                        if (firstByteElapsedMs == null) {
                            firstByteElapsedMs = SystemClock.elapsedRealtime()
                        }
                        totalBytes += read
                        val warmupEnd = warmupStartedElapsedMs
                        // warmupStartedElapsedMs is stamped when the total first reaches
                        // WARMUP_BYTES; that stamp is where measurement timing starts, and
                        // continue skips the measurement check for that chunk.
                        if (warmupEnd == null) {
                            if (totalBytes >= WARMUP_BYTES) {
                                warmupStartedElapsedMs = SystemClock.elapsedRealtime()
                            }
                            continue
                        }
                        // Bytes counted after the fixed warmup amount.
                        val measuredBytes = totalBytes - WARMUP_BYTES
                        if (measuredBytes >= MEASURE_BYTES) {
                            // The 0.001 s floor avoids dividing by zero; e.g. 262144 bytes in 2.0
                            // s gives 256 / 2 = 128, a value in KiB per second.
                            val seconds = maxOf((SystemClock.elapsedRealtime() - warmupEnd) / 1000.0, 0.001)
                            val kbps = ((measuredBytes / 1024.0) / seconds).toInt()
                            return Result(url, "OK", firstByteElapsedMs?.minus(runtimeStartMs), kbps, measuredBytes, null)
                        }
                    }
                    // Catches the measured target being reached by the chunk that finished warmup,
                    // because continue skipped the in-loop check for that chunk.
                    val warmupStart = warmupStartedElapsedMs
                    val measuredBytes = totalBytes - WARMUP_BYTES
                    if (warmupStart != null && measuredBytes >= MEASURE_BYTES) {
                        val seconds = maxOf((SystemClock.elapsedRealtime() - warmupStart) / 1000.0, 0.001)
                        val kbps = ((measuredBytes / 1024.0) / seconds).toInt()
                        return Result(url, "OK", firstByteElapsedMs?.minus(runtimeStartMs), kbps, measuredBytes, null)
                    }
                }
                // Reached when the body ends before warmup plus the measured amount have arrived.
                Result(url, "FAIL", firstByteElapsedMs?.minus(runtimeStartMs), null, totalBytes, "stream_ended")
            }
        } catch (e: IOException) {
            // Covers DNS, connect, TLS and header-stage errors as well as failures in reading the
            // body.
            Result(url, "FAIL", firstByteElapsedMs?.minus(runtimeStartMs), null, totalBytes, sanitizeIoError(e, firstByteElapsedMs))
        }
    }

    /**
     * Type checks run before message checks. SocketTimeoutException must come before its
     * superclass InterruptedIOException, and any timeout before the first body byte is labelled
     * connect_timeout.
     */
    private fun sanitizeIoError(
        error: IOException,
        firstByteElapsedMs: Long?,
    ): String {
        // A null message becomes empty, so only the type checks can match it.
        val raw = error.message.orEmpty()
        val lower = raw.lowercase(Locale.ROOT)
        return when {
            error is UnknownHostException -> "dns"
            error is NoRouteToHostException -> "unreachable"
            error is SSLPeerUnverifiedException -> "tls_verify"
            error is SSLHandshakeException -> "tls_handshake"
            error is ProtocolException -> "protocol"
            error is SocketTimeoutException -> if (firstByteElapsedMs == null) "connect_timeout" else "read_timeout"
            error is InterruptedIOException -> if (lower.contains("canceled") || lower.contains("cancelled")) "canceled" else "timeout"
            // The message checks catch generic IOExceptions whose type alone gives no category.
            lower.contains("unable to resolve host") -> "dns"
            lower.contains("network is unreachable") || lower.contains("no route to host") -> "unreachable"
            lower.contains("connection refused") -> "refused"
            lower.contains("failed to connect") -> "connect_failed"
            lower.contains("connection reset") -> "reset"
            lower.contains("broken pipe") -> "broken_pipe"
            lower.contains("handshake") -> "tls_handshake"
            else -> "io_error"
        }
    }

    /**
     * InetSocketAddress tries to resolve host at once, and a port outside 0–65535 throws
     * IllegalArgumentException.
     */
    fun socksProxy(
        host: String,
        port: Int,
    ): Proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(host, port))
}
