/*
 * Opens and watches one WebSocket connection to a signaling server at a time. It routes each
 * socket callback to a Listener only when it comes from the socket that is current at that moment.
 * While a socket is open, a single-thread scheduler sends numbered JSON pings. Each ping that is
 * sent successfully gets a delayed check against the highest pong sequence received so far.
 * Unanswered pings raise a miss count, which leads to a one-shot stale-downlink signal; a pong or
 * a new open resets that signal. connect() always disconnects first, and disconnect() clears the
 * socket, the listener and the ping loop together under the object lock.
 */
package com.platform.devicesync.signaling

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import kotlin.math.max
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import timber.log.Timber

/**
 * OkHttp-based WebSocket client for the signaling server.
 *
 * Notes:
 * - We track the *current* WebSocket instance so stale callbacks can't
 *   trigger reconnect loops.
 */
class SignalingClient(
    private val serverUrl: String,
    private val accessToken: String? = null,
    proxyHost: String? = null,
    proxyPort: Int? = null,
    socketFactory: SocketFactory? = null
) {
    /**
     * Built once in init from the constructor's proxy and socket settings, and reused by every
     * connect().
     */
    private val okHttpClient: OkHttpClient

    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var listener: Listener? = null
    /**
     * A single thread runs both the ping loop and every pong-timeout check, so those tasks never
     * run concurrently with each other. The thread ends once idle, so a discarded client leaves
     * none behind.
     */
    private val pingScheduler: ScheduledExecutorService = ScheduledThreadPoolExecutor(1).apply {
        // Pings run every 15 s and timeout checks run 10 s after each ping, so the thread is never
        // idle for 30 s while the loop runs. It exits 30 s after the loop stops.
        setKeepAliveTime(2 * PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        allowCoreThreadTimeOut(true)
    }
    /**
     * Handle of the repeating ping task; startPingLoop() replaces it and stopPingLoop() cancels it
     * and sets it to null.
     */
    private var pingFuture: ScheduledFuture<*>? = null
    private val pingIntervalMs: Long = PING_INTERVAL_MS
    /**
     * Time on the elapsedRealtime clock of the last pong, or of the last open; the miss age is
     * measured from it.
     */
    private val lastPongAtMs = AtomicLong(0)

    /**
     * Raised before every ping and never reset, so sequence numbers keep growing across reconnects
     * of the same client.
     */
    private var pingSeq: Int = 0
    /**
     * Highest ping sequence counted as answered; a timeout check for seq n reports nothing once
     * this is n or more.
     */
    private var lastPongSeq: Int = 0
    @Volatile private var consecutivePongMisses: Int = 0
    /**
     * Latch that makes onStaleDownlink fire once per run of misses until a pong or an open clears
     * it.
     */
    @Volatile private var staleDownlinkNotified: Boolean = false

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .addInterceptor(
                Interceptor { chain ->
                    val req = chain.request()
                    // Logs each request and its response code with Authorization redacted, then
                    // rethrows any exception so the call still fails.
                    Timber.i("WS interceptor request url=%s headers=%s", req.url, redactHeaders(req.headers))
                    try {
                        val res = chain.proceed(req)
                        Timber.i("WS interceptor response code=%d", res.code)
                        res
                    } catch (e: Exception) {
                        Timber.e(e, "WS interceptor error")
                        throw e
                    }
                }
            )
            .eventListenerFactory { WsEventLogger() }

        // With a custom socket factory the connection is direct. The proxy selector is also pinned
        // to NO_PROXY so that no selector-chosen proxy applies.
        if (socketFactory != null) {
            builder.socketFactory(socketFactory)
            builder.proxy(Proxy.NO_PROXY)
            builder.proxySelector(NoProxySelector)
        } else if (!proxyHost.isNullOrBlank() && proxyPort != null) {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort))
            builder.proxy(proxy)
        } else {
            // The default case is also a direct connection, with the same NO_PROXY selector.
            builder.proxy(Proxy.NO_PROXY)
            builder.proxySelector(NoProxySelector)
        }

        okHttpClient = builder.build()
    }

    fun connect(userId: String, listener: Listener) {
        // Closes any earlier socket and drops its listener first, so late callbacks from that
        // socket fail the current-socket check and are ignored.
        disconnect()
        this.listener = listener

        val requestBuilder = Request.Builder()
            .url(serverUrl)

        // Auth is sent as an Authorization: Bearer header; the header is
        // omitted when the token is empty.
        // NOTE: never log the raw token.
        val token = accessToken?.trim().orEmpty()
        if (token.isNotEmpty()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()

        Timber.i("Signaling connect url=%s", serverUrl)

        // Assigned under the lock the callbacks read it with: a fast open or failure must not run
        // before the socket is known, or the check below would drop it.
        synchronized(this) { webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Each callback compares its socket with the current one under the lock; events
                // from a replaced or disconnected socket are dropped.
                val current = synchronized(this@SignalingClient) { this@SignalingClient.webSocket }
                if (current == webSocket) {
                    // The identity hash in hex is used only to tie together log lines from the
                    // same socket.
                    val wsId = Integer.toHexString(System.identityHashCode(webSocket))
                    Timber.i("Signaling WS open ws=%s code=%s headers=%s", wsId, response.code, redactHeaders(response.headers))
                    Timber.i("SIGNALING SUCCESS")
                    val now = SystemClock.elapsedRealtime()
                    synchronized(this@SignalingClient) {
                        // Marks every earlier ping as answered, so timeout checks still pending
                        // from a previous socket report nothing. For example, if pingSeq is 7 at
                        // open, the check for seq 7 finds 7 >= 7 and returns.
                        lastPongSeq = pingSeq
                        consecutivePongMisses = 0
                        staleDownlinkNotified = false
                        lastPongAtMs.set(now)
                        // Under the lock disconnect() clears the socket with, so a disconnect since
                        // the check above starts no ping loop.
                        if (this@SignalingClient.webSocket == webSocket) startPingLoop()
                    }
                    // This runs after the ping loop has started; the first ping goes out at once
                    // because the initial delay is 0.
                    this@SignalingClient.listener?.onConnected()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val current = synchronized(this@SignalingClient) { this@SignalingClient.webSocket }
                if (current == webSocket) {
                    val wsId = Integer.toHexString(System.identityHashCode(webSocket))
                    // Pongs are used here and never reach the listener's onMessage.
                    if (isPongMessage(text)) {
                        onPongReceived(text, wsId)
                        return
                    }
                    Log.i("SignalingClient", "WS recv ${describeMessage(text)} ws=$wsId")
                    this@SignalingClient.listener?.onMessage(text)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                val current = synchronized(this@SignalingClient) { this@SignalingClient.webSocket }
                if (current == webSocket) {
                    // Answers the server's close frame with the same code and reason so the close
                    // handshake completes; onClosed follows.
                    webSocket.close(code, reason)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                val current = synchronized(this@SignalingClient) { this@SignalingClient.webSocket }
                if (current == webSocket) {
                    stopPingLoop()
                    val wsId = Integer.toHexString(System.identityHashCode(webSocket))
                    Timber.i("Signaling WS closed ws=%s code=%s reason=%s", wsId, code, reason)
                    this@SignalingClient.listener?.onDisconnected(code, reason)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val current = synchronized(this@SignalingClient) { this@SignalingClient.webSocket }
                if (current == webSocket) {
                    val wsId = Integer.toHexString(System.identityHashCode(webSocket))
                    if (response != null) {
                        Timber.e(
                            t,
                            "Signaling WS failure ws=%s code=%s headers=%s",
                            wsId,
                            response.code,
                            redactHeaders(response.headers)
                        )
                    } else {
                        Timber.e(t, "Signaling WS failure ws=%s", wsId)
                    }
                    // The listener receives the HTTP status when the upgrade got a response, such
                    // as a rejected handshake, and null otherwise.
                    stopPingLoop()
                    this@SignalingClient.listener?.onError(t, response?.code)
                }
            }
        }) }
    }

    fun disconnect() {
        // Clearing webSocket under the lock makes every later callback of the old socket fail its
        // check. This includes the onClosed caused by this close, so the listener is not told of a
        // disconnect the client started.
        val ws = synchronized(this) {
            webSocket.also {
                webSocket = null
                listener = null
                stopPingLoop()
            }
        }

        try {
            // 1000 is the normal-closure code; any error from close is logged and swallowed.
            ws?.close(1000, "client closed")
        } catch (t: Throwable) {
            Timber.w(t, "Failed to close signaling WebSocket")
        }
    }

    /**
     * Socket events and onPongReceived arrive on OkHttp's threads; onPongMissed and
     * onStaleDownlink arrive on the ping scheduler thread.
     */
    interface Listener {
        fun onConnected()
        fun onMessage(text: String)
        fun onDisconnected(code: Int, reason: String)
        fun onError(t: Throwable, httpCode: Int? = null)
        fun onPongReceived(seq: Int)
        fun onPongMissed(seq: Int, consecutiveMisses: Int, lastPongAgeMs: Long)
        fun onStaleDownlink()
    }

    /**
     * Reads the socket without the lock and returns false when there is none or when OkHttp does
     * not enqueue the text.
     */
    fun send(text: String): Boolean {
        val ws = webSocket
        val ok = ws?.send(text) ?: false
        val wsId = ws?.let { Integer.toHexString(System.identityHashCode(it)) } ?: "null"
        Log.i("SignalingClient", "WS send ${describeMessage(text)} ok=$ok ws=$wsId")
        return ok
    }

    private fun startPingLoop() {
        stopPingLoop()
        // At a fixed rate starting at 0, pings go out at 0 s, 15 s, 30 s and so on while the loop
        // runs.
        pingFuture = pingScheduler.scheduleAtFixedRate(
            {
                // The sequence is used up even when the socket turns out to be null below, so
                // sequence numbers can have gaps.
                val seq = synchronized(this) {
                    pingSeq += 1
                    pingSeq
                }
                val ping = JSONObject()
                    .put("type", "ping")
                    .put("seq", seq)
                    .toString()
                val ws = webSocket ?: return@scheduleAtFixedRate
                val ok = ws.send(ping)
                if (!ok) {
                    // Send failed; cancel the socket to force a reconnect.
                    Timber.w("Signaling ping send failed; forcing reconnect")
                    try {
                        // Cancelling makes OkHttp report onFailure for this socket. If it is still
                        // current, that stops the loop and passes onError to the listener.
                        ws.cancel()
                    } catch (_: Throwable) {
                    }
                } else {
                    // Only pings that were enqueued get a timeout check.
                    onPingSent(seq)
                }
            },
            0,
            pingIntervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    private fun stopPingLoop() {
        pingFuture?.let {
            try {
                it.cancel(true)
            } catch (_: Throwable) {
            }
        }
        pingFuture = null
    }

    private fun isPongMessage(text: String): Boolean {
        val trimmed = text
        // A bare "pong" or any JSON object whose type is "pong" counts; text that is not JSON is
        // never a pong.
        if (trimmed == "pong") return true
        return try {
            val obj = JSONObject(trimmed)
            obj.optString("type", "") == "pong"
        } catch (_: Throwable) {
            false
        }
    }

    private fun onPingSent(seq: Int) {
        // After the pong timeout, count a miss unless a pong for this seq (or later) has arrived.
        pingScheduler.schedule(
            {
                val evt = synchronized(this) {
                    val currentLastPongSeq = lastPongSeq
                    // A pong for this seq or any later one counts as an answer: nothing is reported.
                    if (currentLastPongSeq >= seq) return@synchronized null
                    consecutivePongMisses += 1
                    val now = SystemClock.elapsedRealtime()
                    // The age is clamped at 0 so a pong recorded after this check began cannot
                    // make it negative.
                    val age = (now - lastPongAtMs.get()).coerceAtLeast(0L)
                    // With a threshold of 2: an unanswered ping at 0 s gives miss 1 at 10 s, and
                    // the listener gets only onPongMissed. The ping at 15 s gives miss 2 at 25 s
                    // and adds onStaleDownlink. A third miss reports only onPongMissed because the
                    // latch is set.
                    val notifyStale = consecutivePongMisses >= PONG_MISS_THRESHOLD && !staleDownlinkNotified
                    if (notifyStale) {
                        staleDownlinkNotified = true
                    }
                    Triple(consecutivePongMisses, notifyStale, age)
                }
                // The listener is called outside the lock, using values captured inside it.
                val (missCount, notifyStale, ageMs) = evt ?: return@schedule

                Timber.w("PONG_MISSED seq=%d consecutiveMisses=%d", seq, missCount)
                listener?.onPongMissed(seq, missCount, ageMs)

                if (notifyStale) {
                    Timber.w("STALE_DOWNLINK_DETECTED consecutiveMisses=%d lastPongAgeMs=%d", missCount, ageMs)
                    listener?.onStaleDownlink()
                }
            },
            PONG_TIMEOUT_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun onPongReceived(text: String, wsId: String) {
        val seq = try {
            // A bare "pong", a missing seq or unparsable JSON all give seq 0.
            if (text == "pong") 0 else JSONObject(text).optInt("seq", 0)
        } catch (_: Throwable) {
            0
        }
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            if (seq > 0) {
                // Taking the max keeps an older pong that arrives late from lowering the answered
                // mark.
                lastPongSeq = max(lastPongSeq, seq)
            } else {
                // If server pong lacks seq, assume it corresponds to the latest ping we sent.
                lastPongSeq = max(lastPongSeq, pingSeq)
            }
            // Any pong resets the miss run and re-arms the stale-downlink signal.
            consecutivePongMisses = 0
            staleDownlinkNotified = false
        }
        lastPongAtMs.set(now)
        Log.i("SignalingClient", "pong_received seq=$seq ws=$wsId")
        listener?.onPongReceived(seq)
    }

    /**
     * Builds a log summary of the routing fields and the length only, never the payload. Non-JSON
     * text gives just its length.
     */
    private fun describeMessage(text: String): String {
        return try {
            val obj = JSONObject(text)
            val type = obj.optString("type", "unknown")
            val callId = obj.optString("callId", "")
            val from = obj.optString("from", "")
            // When "to" is absent, the "target" field is used instead.
            val to = obj.optString("to", obj.optString("target", ""))
            "type=$type callId=$callId from=$from to=$to len=${text.length}"
        } catch (_: Throwable) {
            "len=${text.length}"
        }
    }

    private fun redactHeaders(headers: okhttp3.Headers): String {
        val b = headers.newBuilder()
        // Only Authorization is masked; every other header is logged as it is.
        if (b["Authorization"] != null) {
            b["Authorization"] = "<redacted>"
        }
        return b.build().toString()
    }

    /**
     * A new instance is made for each call and logs each connection stage, from DNS through TLS to
     * failures.
     */
    private inner class WsEventLogger : EventListener() {
        override fun callStart(call: okhttp3.Call) {
            Timber.i("WS callStart url=%s", call.request().url)
            Timber.i("WS request headers=%s", redactHeaders(call.request().headers))
        }

        override fun dnsStart(call: okhttp3.Call, domainName: String) {
            Timber.i("WS dnsStart host=%s", domainName)
        }

        override fun dnsEnd(call: okhttp3.Call, domainName: String, inetAddressList: List<InetAddress>) {
            Timber.i("WS dnsEnd host=%s addrs=%s", domainName, inetAddressList.joinToString())
        }

        override fun connectStart(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            Timber.i("WS connectStart addr=%s proxy=%s", inetSocketAddress, proxy)
        }

        override fun secureConnectStart(call: okhttp3.Call) {
            Timber.i("WS secureConnectStart")
        }

        override fun secureConnectEnd(call: okhttp3.Call, handshake: okhttp3.Handshake?) {
            Timber.i("WS secureConnectEnd handshake=%s", handshake)
        }

        override fun connectFailed(
            call: okhttp3.Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: okhttp3.Protocol?,
            ioe: IOException
        ) {
            Timber.e(ioe, "WS connectFailed addr=%s proxy=%s protocol=%s", inetSocketAddress, proxy, protocol)
        }

        override fun callFailed(call: okhttp3.Call, ioe: IOException) {
            Timber.e(ioe, "WS callFailed")
        }
    }

    /**
     * Always chooses a direct connection and ignores reports of connection failures.
     */
    private object NoProxySelector : ProxySelector() {
        override fun select(uri: URI): MutableList<Proxy> = mutableListOf(Proxy.NO_PROXY)

        override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
            // no-op
        }
    }

    companion object {
        /**
         * The ping interval is longer than the pong timeout, so each ping's check runs before the
         * next ping is sent.
         */
        const val PING_INTERVAL_MS: Long = 15_000
        const val PONG_TIMEOUT_MS: Long = 10_000
        const val PONG_MISS_THRESHOLD: Int = 2
    }
}
