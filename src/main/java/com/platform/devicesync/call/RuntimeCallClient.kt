/*
 * Wraps the runtime call service binder taken from RuntimeServiceRegistry and serves it to the
 * app's call flow. It connects with delayed retries, then reconciles the locally tracked call with
 * the one the runtime holds. It then checks the runtime version, registers a callback and replays
 * queued startCall and hangup operations. Most binder use goes through safeBinderCall: it drops
 * the service and schedules a rebind on IllegalStateException or RemoteException, and reports a
 * critical failure on SecurityException. A fixed-rate ping on separate threads checks liveness and
 * reconnects on timeout or error. The connect paths guard service, connected and connecting with
 * connectLock; activeCallId is a plain field read from callers, binder threads and the ping
 * thread.
 */
package com.platform.devicesync.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.platform.runtime.IFlpSignalingBridge
import com.platform.runtime.IRuntimeCallCallback
import com.platform.runtime.IRuntimeCallService
import com.platform.runtime.RuntimeServiceRegistry
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Call initialize first; release cancels pending retries and shuts down both executors.
 */
class RuntimeCallClient(
    private val appContext: Context,
    private val listener: Listener,
) {
    /**
     * Carries delayed reconnect retries and listener notifications posted to the main thread;
     * release removes everything still pending on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fires sendPing at a fixed rate; the ping itself runs on pingExecutor, so this thread can
     * wait on it with a timeout.
     */
    private val pingScheduler = Executors.newSingleThreadScheduledExecutor()
    private val pingExecutor = Executors.newSingleThreadExecutor()
    /**
     * Kept so that starting a new ping loop cancels the old schedule instead of stacking a second
     * one.
     */
    private var pingFuture: ScheduledFuture<*>? = null

    private var service: IRuntimeCallService? = null
    /**
     * Tells onRuntimeConnected to unregister before registering again, so a reconnect does not add
     * the same callback twice.
     */
    private var callbackRegistered = false
    /**
     * Set while a connect is in progress so that overlapping connectToRuntime calls return at
     * once.
     */
    private var connecting = false
    private var connected = false
    /**
     * The call the app treats as current; callback events and hangups for any other id are
     * dropped.
     */
    private var activeCallId: String? = null
    private var callStarted = false

    /**
     * startCall and hangup requests that found no usable binder, replayed in order on the next
     * connect; capped at MAX_PENDING_OPS, and entries older than PENDING_OP_TTL_MS are dropped at
     * flush time.
     */
    private val pendingOperations = ConcurrentLinkedQueue<PendingOperation>()

    /**
     * Counts consecutive lookups that found no service; reset to zero on success or after giving
     * up.
     */
    private val connectAttempts = AtomicInteger(0)
    /**
     * A ping tick that finds the previous ping still outstanding returns without sending another.
     */
    private val pingInFlight = AtomicBoolean(false)

    /**
     * Cache for getDiagnosticStateJson; volatile because callers on different threads read and
     * write it.
     */
    @Volatile
    private var lastDiagnosticStateJson: String? = null

    @Volatile
    private var lastDiagnosticFetchAtMs: Long = 0L

    private val connectLock = Any()
    /**
     * Delay in milliseconds chosen by attempt count: in connectToRuntime attempt 1 waits 100 ms
     * and attempt 3 waits 1000 ms.
     */
    private val reconnectDelays =
        longArrayOf(100, 500, 1000, 2000, 4000, 8000)

    /**
     * Runs on binder threads; each event first goes through isStaleCall, which may adopt the id
     * when no local call is active.
     */
    private val callback =
        object : IRuntimeCallCallback.Stub() {
            override fun onActive(callId: String) {
                if (isStaleCall(callId)) return
                listener.onCallStatus("MSAP active")
            }

            override fun onError(
                callId: String,
                message: String,
            ) {
                if (isStaleCall(callId)) return
                listener.onCallStatus("Error: $message")
            }
        }

    interface Listener {
        fun onCallStatus(text: String)
        fun onSignalingBridgeChanged(bridge: com.platform.runtime.IFlpSignalingBridge?)
        fun onRuntimeVersionMismatch(
            currentVersion: Int,
            requiredVersion: Int,
            buildId: String,
        )
        fun onRuntimeVersionCompatible(
            currentVersion: Int,
            buildId: String,
        )

        fun onIpcReconciliationFailure(
            localCallId: String?,
            runtimeCallId: String?,
        )
        /**
         * Reasons seen here include "version_check_failed", "ipc_security_<action>" and
         * "runtime_reconnect_failed_<n>".
         */
        fun onIpcCriticalFailure(reason: String)
    }

    /**
     * If the registry has no service yet, further attempts are posted to the main handler rather
     * than made here.
     */
    fun initialize() {
        Log.i(TAG, "Runtime client initialize")
        connectToRuntime()
    }

    /**
     * Both are checked because the flag and the binder are cleared at different points on some
     * failure paths.
     */
    fun isConnected(): Boolean = connected && service != null

    /**
     * Does not connect first, and returns null both when there is no binder and when the call
     * fails.
     */
    fun getRuntimeForegroundServiceTypes(): Int? = safeBinderCall("getRuntimeForegroundServiceTypes") { svc ->
        svc.runtimeForegroundServiceTypes
    }

    /**
     * Returns runtime diagnostic JSON, reusing the cached value while it is at most [maxAgeMs] old.
     */
    fun getDiagnosticStateJson(maxAgeMs: Long = DIAGNOSTIC_CACHE_MS): String? {
        // With maxAgeMs 1000, a value fetched at t=5000 is returned for calls up to t=6000; at
        // t=6001 the runtime is asked again.
        val now = System.currentTimeMillis()
        val cached = lastDiagnosticStateJson
        if (cached != null && now - lastDiagnosticFetchAtMs <= maxAgeMs) {
            return cached
        }

        // A failed or blank fetch returns the previous value even if it is stale, and leaves the
        // fetch time as it was, so the next call asks again.
        ensureConnected()
        val json = safeBinderCall("getDiagnosticStateJson") { svc -> svc.diagnosticStateJson }
        if (!json.isNullOrBlank()) {
            lastDiagnosticStateJson = json
            lastDiagnosticFetchAtMs = now
            return json
        }
        return cached
    }

    /**
     * The runtime core counts as ready when its diagnostics report it running and not disconnected.
     */
    fun isRuntimeCoreReady(maxAgeMs: Long = DIAGNOSTIC_CACHE_MS): Boolean = isCoreReady(getDiagnosticStateJson(maxAgeMs))

    /**
     * Clears a connecting flag left without a service, which would otherwise make connectToRuntime
     * return at once; the connect may only schedule a retry, so the binder can still be missing
     * afterwards.
     */
    fun ensureConnected() {
        if (!isConnected()) {
            synchronized(connectLock) {
                if (connecting && service == null) {
                    connecting = false
                }
            }
            connectToRuntime()
        }
    }

    fun tryStartForegroundForCall(callId: String, reason: String): Int? {
        // Returns null when no binder is available after the connect attempt or the call fails.
        ensureConnected()
        return safeBinderCall("tryStartForegroundForCall") { svc ->
            svc.tryStartForegroundForCall(callId, reason)
        }
    }

    /**
     * Explicitly reports whether the runtime core considers the microphone blocked for a call.
     */
    fun isMicAccessBlocked(callId: String): Boolean? {
        ensureConnected()
        return safeBinderCall("isMicAccessBlocked") { svc -> svc.isMicAccessBlocked(callId) }
    }

    /**
     * Only records the id and starts a connect; the runtime hears of the call in
     * handleIncomingCall.
     */
    fun prepareIncomingCall(callId: String) {
        setActiveCallId(callId)
        Log.i(TAG, "IPC prepareIncomingCall callId=$callId")
        ensureConnected()
    }

    /**
     * Clears local state only; if the runtime still holds a call, the next connect finds no local
     * id and forces a runtime hangup.
     */
    fun resetCallState(reason: String) {
        val state = activeCallId ?: "none"
        Log.i(TAG, "IPC resetCallState reason=$reason active=$state")
        activeCallId = null
        callStarted = false
    }

    /** The call the runtime holds, read without connecting: a connect would reconcile it away. */
    fun getCurrentCallId(): String? =
        runCatching { (service ?: RuntimeServiceRegistry.currentCallService())?.currentCallId }.getOrNull()

    /** Takes [callId], which the runtime still holds, back as the active call and recovers it there. */
    fun recover(callId: String) {
        // When not connected, the recover is sent by onRuntimeConnected, which recovers the active
        // id once pending operations are flushed.
        setActiveCallId(callId)
        callStarted = true
        if (isConnected()) safeBinderCall("recover") { svc -> svc.recover(callId) } else ensureConnected()
    }

    /**
     * False means the start could not be sent and was queued for replay on the next connect.
     */
    fun startOutgoingCall(callId: String): Boolean = startCall(callId, "caller")

    fun handleIncomingCall(callId: String) {
        startCall(callId, "callee")
    }

    fun hangup(
        callId: String,
        reason: String = "user",
    ) {
        // A hangup for any id other than the active one is neither sent nor queued.
        if (!isActiveCallId(callId)) {
            Log.w(TAG, "IPC hangup stale callId=$callId current=$activeCallId")
            return
        }
        val result =
            safeBinderCall("hangup") { svc ->
                svc.hangup(callId, reason)
            }
        // The reason is queued as the payload; local state is cleared either way, so the app moves
        // on while the runtime gets the hangup on a later connect.
        if (result == null) {
            enqueuePendingOperation("hangup", callId, reason)
        }
        activeCallId = null
        callStarted = false
    }

    fun setSpeakerphone(enabled: Boolean) {
        // Dropped with a log line when there is no binder; unlike starts and hangups it is not
        // queued.
        safeBinderCall("setSpeakerphone") { svc -> svc.setSpeakerphone(enabled) }
    }

    fun setMicMuted(muted: Boolean) {
        safeBinderCall("setMicMuted") { svc -> svc.setMicMuted(muted) }
    }

    /**
     * Pings stop and queued retries are removed before the executors shut down, so no retry or
     * ping brings the client back after release.
     */
    fun release() {
        activeCallId = null
        callStarted = false
        pendingOperations.clear()
        stopPingLoop()
        // A pending reconnect retry must not bring a released client back.
        mainHandler.removeCallbacksAndMessages(null)
        pingScheduler.shutdownNow()
        pingExecutor.shutdownNow()
        runCatching { service?.unregisterCallback(callback) }
        connected = false
        connecting = false
        callbackRegistered = false
        service = null
        // Posted to the main thread when release runs elsewhere, after the handler queue was
        // emptied.
        notifySignalingBridgeChanged(null)
    }

    private fun startCall(
        callId: String,
        role: String,
    ): Boolean {
        // Sets the active id and started flag before connecting; the request carries a JSON
        // payload such as {"role":"caller"}.
        setActiveCallId(callId)
        callStarted = true
        ensureConnected()
        val payload = JSONObject().put("role", role).toString()
        val result =
            safeBinderCall("startCall") { svc -> svc.startCall(callId, payload) }
        // Queued with the same payload so flushPendingOperations can replay it unchanged.
        if (result == null) {
            enqueuePendingOperation("startCall", callId, payload)
            return false
        }
        return true
    }

    private fun setActiveCallId(callId: String) {
        // A blank id never becomes active, and setting the same id again changes nothing.
        if (callId.isBlank() || callId == activeCallId) return
        activeCallId = callId
    }

    private fun isActiveCallId(callId: String): Boolean = activeCallId != null && activeCallId == callId

    private fun startPingLoop() {
        // The first ping is sent one full interval after the loop starts.
        stopPingLoop()
        pingFuture =
            pingScheduler.scheduleAtFixedRate(
                { sendPing() },
                IPC_PING_INTERVAL_MS,
                IPC_PING_INTERVAL_MS,
                TimeUnit.MILLISECONDS,
            )
    }

    private fun stopPingLoop() {
        pingFuture?.cancel(true)
        pingFuture = null
        pingInFlight.set(false)
    }

    private fun sendPing() {
        val svc = service ?: return
        if (!pingInFlight.compareAndSet(false, true)) return
        // The current time is the nonce; a reply that differs is only logged, not treated as a
        // failure.
        val nonce = System.currentTimeMillis()
        val future = pingExecutor.submit<Long?> { svc.ping(nonce) }
        try {
            // Waits at most IPC_PING_TIMEOUT_MS on this scheduler thread, so a hung binder call
            // cannot block the loop indefinitely.
            val response = future.get(IPC_PING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            if (response == null || response != nonce) {
                Log.w(TAG, "IPC ping mismatch reply=$response nonce=$nonce")
            }
        } catch (timeout: TimeoutException) {
            handlePingFailure("timeout")
            // Cancelling with interruption stops the ping task left running on pingExecutor.
            future.cancel(true)
        } catch (error: Throwable) {
            handlePingFailure(error.message ?: "error")
            future.cancel(true)
        } finally {
            // Cleared on every path, so the next tick can ping again.
            pingInFlight.set(false)
        }
    }

    /**
     * Drops the binder and reconnects at once without backoff; until the reconnect restarts the
     * loop, each tick returns early because service is null.
     */
    private fun handlePingFailure(reason: String) {
        Log.w(TAG, "Runtime ping failed: $reason")
        connected = false
        service = null
        notifySignalingBridgeChanged(null)
        listener.onCallStatus("Runtime ping failed")
        connectToRuntime()
    }

    /**
     * Null when there is no service or the binder call throws; failures are logged only.
     */
    private fun loadSignalingBridge(): IFlpSignalingBridge? =
        runCatching { service?.signalingBridge }
            .onFailure { error ->
                Log.w(TAG, "Failed to obtain signaling bridge: ${error.message}", error)
            }.getOrNull()

    private fun notifySignalingBridgeChanged(bridge: IFlpSignalingBridge?) {
        // The listener always sees bridge changes on the main thread, directly if already there,
        // otherwise by a post.
        if (Looper.myLooper() == mainHandler.looper) {
            listener.onSignalingBridgeChanged(bridge)
        } else {
            mainHandler.post { listener.onSignalingBridgeChanged(bridge) }
        }
    }

    /**
     * Example: with active "a", an event for "b" is dropped; with no active id and the runtime
     * reporting "b" as current, an event for "b" makes "b" active and is delivered.
     */
    private fun isStaleCall(callId: String): Boolean {
        val current = activeCallId
        if (current == null) {
            // The local active id may already have been reset when a callback arrives;
            // try to recover it from the runtime before dropping the event.
            if (recoverActiveCallIdFromRuntime(callId)) return false
            Log.w(TAG, "IPC callback without active callId ($callId)")
            return true
        } else if (current != callId) {
            Log.w(TAG, "IPC callback stale callId=$callId current=$current")
            return true
        }
        return false
    }

    private fun recoverActiveCallIdFromRuntime(callId: String): Boolean {
        if (callId.isBlank()) return false
        // Uses the stored binder only and never connects; a failed call counts as no match.
        val runtimeCallId = runCatching { service?.getCurrentCallId() }.getOrNull()
        if (runtimeCallId == callId) {
            activeCallId = callId
            Log.w(TAG, "IPC callback recovered active callId from runtime ($callId)")
            return true
        }
        return false
    }

    private fun connectToRuntime() {
        // Check and set under the lock, so one connect runs at a time; the registry lookup and
        // listener calls happen outside it.
        synchronized(connectLock) {
            if (connecting) return
            // Only considered connected when the service is present as well.
            if (connected && service != null) return
            if (connected && service == null) {
                // Clear a connected flag that was left without a service.
                connected = false
            }
            connecting = true
        }

        val runtimeService = RuntimeServiceRegistry.currentCallService()
        if (runtimeService == null) {
            synchronized(connectLock) {
                connecting = false
                connected = false
            }
            // Example: the first miss posts a retry after 100 ms and the fifth after 4000 ms; the
            // sixth reports "Runtime service unavailable", resets the count and posts no further
            // retry.
            val attempt = connectAttempts.incrementAndGet()
            if (attempt > MAX_CONNECT_ATTEMPTS) {
                listener.onCallStatus("Runtime service unavailable")
                connectAttempts.set(0)
            } else {
                val delay = reconnectDelays.getOrElse(attempt - 1) { reconnectDelays.last() }
                mainHandler.postDelayed({ connectToRuntime() }, delay)
            }
            return
        }

        synchronized(connectLock) {
            service = runtimeService
            connected = true
            connecting = false
            connectAttempts.set(0)
        }
        onRuntimeConnected(runtimeService)
    }

    /**
     * Steps run in order: reconcile call ids, check the version, register the callback, publish
     * the bridge, flush queued work, recover the active call, start pinging. A version mismatch or
     * a failed version call returns early, leaving the service set but without callback or ping.
     */
    private fun onRuntimeConnected(runtimeService: IRuntimeCallService) {
        val localCallId = activeCallId
        val runtimeCallId =
            runCatching { runtimeService.getCurrentCallId() }.getOrNull()

        // The runtime holds a call the app does not know: it is hung up directly, not through
        // safeBinderCall, and a failure is only logged.
        if (localCallId == null && !runtimeCallId.isNullOrBlank()) {
            Log.w(TAG, "Runtime state mismatch: app clean runtime=$runtimeCallId; forcing runtime hangup")
            val forced =
                runCatching {
                    runtimeService.hangup(runtimeCallId, "reconciliation_force_hangup")
                }
            forced.exceptionOrNull()?.let { error ->
                Log.e(TAG, "Failed to force runtime hangup: ${error.message}")
            }
        } else if (localCallId != null && localCallId != runtimeCallId &&
            // A start queued while the runtime was away is no mismatch: the flush below replays it.
            pendingOperations.none { it.action == "startCall" && it.callId == localCallId }
        ) {
            // The local call is neither held by the runtime nor queued for start, so local state
            // and the whole queue are dropped and the listener is told on the main thread.
            Log.w(TAG, "Runtime state mismatch: local=$localCallId runtime=$runtimeCallId")
            activeCallId = null
            callStarted = false
            pendingOperations.clear()
            mainHandler.post { listener.onIpcReconciliationFailure(localCallId, runtimeCallId) }
        }

        val versionResult = runCatching { runtimeService.getVersionCode() }
        versionResult
            .onSuccess { version ->
                val buildId = runCatching { runtimeService.getBuildId() }.getOrDefault("unknown")
                // Minimum accepted runtime version; the return inside the inline lambda leaves
                // onRuntimeConnected.
                val requiredVersion = 1
                if (version < requiredVersion) {
                    notifySignalingBridgeChanged(null)
                    listener.onRuntimeVersionMismatch(version, requiredVersion, buildId)
                    return
                }
                listener.onRuntimeVersionCompatible(version, buildId)
            }.onFailure { error ->
                Log.w(TAG, "Runtime version check failed: ${error.message}")
                listener.onIpcCriticalFailure("version_check_failed")
                return
            }

        // Unregister before register so each connect leaves one registration; failures of either
        // call are ignored.
        runCatching {
            if (callbackRegistered) {
                runtimeService.unregisterCallback(callback)
            }
        }
        runCatching { runtimeService.registerCallback(callback) }
        callbackRegistered = true

        notifySignalingBridgeChanged(loadSignalingBridge())
        listener.onCallStatus("IPC connected")
        // Flushing before recover lets a queued start reach the runtime before the active call is
        // recovered.
        flushPendingOperations()

        activeCallId?.let { callId ->
            runCatching { runtimeService.recover(callId) }
                .onFailure { error -> handleBinderError("recover", error) }
        }
        startPingLoop()
    }

    private fun handleBinderError(
        action: String,
        throwable: Throwable,
    ) {
        Log.w(TAG, "Runtime call failed on $action: ${throwable.message}", throwable)
    }

    /**
     * Reads the count without raising it; connectToRuntime raises it only when the registry is
     * empty. Example: a count of 0 schedules a connect after 100 ms, and a count of 5 reports a
     * critical failure instead.
     */
    private fun rebindWithBackoff() {
        val attempt = connectAttempts.get()
        if (attempt >= MAX_CONNECT_ATTEMPTS) {
            listener.onCallStatus("Runtime reconnect failed after $attempt attempts")
            listener.onIpcCriticalFailure("runtime_reconnect_failed_$attempt")
            return
        }
        val delay = reconnectDelays.getOrElse(attempt) { reconnectDelays.last() }
        mainHandler.postDelayed({ connectToRuntime() }, delay)
    }

    private fun enqueuePendingOperation(
        action: String,
        callId: String,
        payload: String,
    ) {
        // Oldest entries are dropped first: with 50 queued, adding one polls the oldest so 50
        // remain.
        while (pendingOperations.size >= MAX_PENDING_OPS) {
            pendingOperations.poll()
        }
        pendingOperations.add(PendingOperation(action, callId, payload))
    }

    /**
     * Drains the whole queue first, so entries re-added during replay are not replayed again in
     * this pass.
     */
    private fun flushPendingOperations() {
        val now = System.currentTimeMillis()
        val validOps = ArrayList<PendingOperation>()

        while (true) {
            val next = pendingOperations.poll() ?: break
            // Example: an operation queued at t=0 is kept at t=30000 and dropped at t=30001.
            if (now - next.timestamp <= PENDING_OP_TTL_MS) {
                validOps.add(next)
            }
        }

        for ((index, op) in validOps.withIndex()) {
            val result =
                when (op.action) {
                    "startCall" -> safeBinderCall("startCall") { svc ->
                        svc.startCall(op.callId, op.payload)
                    }
                    "hangup" -> safeBinderCall("hangup") { svc ->
                        svc.hangup(op.callId, op.payload)
                    }
                    else -> null
                }
            if (result == null) {
                enqueuePendingOperation(op.action, op.callId, op.payload)
                pendingOperations.addAll(validOps.subList(index + 1, validOps.size))
                // Stop at the first failed replay so later operations are not sent out of order;
                // the failed one goes back on the queue with a fresh timestamp, and the ones after
                // it go back behind it.
                break
            }
        }
    }

    /**
     * Only IllegalStateException, SecurityException and RemoteException (a dead runtime process)
     * are caught; other exceptions reach the caller. After a SecurityException the client does not
     * reconnect itself.
     */
    private fun <T> safeBinderCall(
        action: String,
        block: (IRuntimeCallService) -> T,
    ): T? {
        // Takes one snapshot of the binder, so a concurrent clear does not change the service this
        // call uses.
        val svc = service
        if (svc == null) {
            Log.w(TAG, "IPC $action skipped; no binder")
            return null
        }
        return try {
            // A dead runtime process is handled as the lost binder below.
            try { block(svc) } catch (re: RemoteException) { throw IllegalStateException(re) }
        } catch (ise: IllegalStateException) {
            // Returns null as for a missing binder, so callers cannot tell a lost binder from no
            // binder; a rebind is scheduled.
            synchronized(connectLock) {
                service = null
                connected = false
            }
            notifySignalingBridgeChanged(null)
            rebindWithBackoff()
            null
        } catch (se: SecurityException) {
            // Connecting is cleared too, so a later ensureConnected can start a new connect.
            synchronized(connectLock) {
                service = null
                connected = false
                connecting = false
            }
            notifySignalingBridgeChanged(null)
            mainHandler.post { listener.onIpcCriticalFailure("ipc_security_$action") }
            null
        }
    }

    /**
     * The timestamp is taken at creation, and flushPendingOperations ages it against
     * PENDING_OP_TTL_MS.
     */
    private data class PendingOperation(
        val action: String,
        val callId: String,
        val payload: String,
        val timestamp: Long = System.currentTimeMillis(),
    )

    companion object {
        /** The readiness rule of [isRuntimeCoreReady], for diagnostics read without a client. */
        fun isCoreReady(diagnosticJson: String?): Boolean {
            val json = diagnosticJson ?: return false
            val obj = runCatching { JSONObject(json) }.getOrNull() ?: return false
            return obj.optBoolean("isRunning", false) &&
                !obj.optString("connectionState").equals("DISCONNECTED", ignoreCase = true)
        }

        private const val TAG = "RuntimeCallClient"
        private const val DIAGNOSTIC_CACHE_MS = 1_000L
        private const val MAX_PENDING_OPS = 50
        private const val PENDING_OP_TTL_MS = 30_000L
        private const val MAX_CONNECT_ATTEMPTS = 5
        private const val IPC_PING_INTERVAL_MS = 10_000L
        private const val IPC_PING_TIMEOUT_MS = 2_000L
    }
}
