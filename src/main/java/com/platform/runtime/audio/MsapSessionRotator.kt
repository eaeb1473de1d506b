package com.platform.runtime.audio

import android.util.Log
import java.io.DataInputStream
import java.net.Socket
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The lanes of one MSAP call: each lane is a relay stream with its stream token and key phase.
 * The caller rotates to a fresh lane once the current one has carried [preconnectRatio] of its
 * byte budget: AUD_ROTATE_ANNOUNCE on the old lane, AUD_SYNC and AUD_COMMIT on the new one, each
 * side cutting its TX over and putting its new RX context on probation. A side whose probation
 * passes says AUD_READY; once both have, the old lane drains for [drainMs] and closes. A failed
 * probation rolls both sides back to the old lane under fresh keys (AUD_ROLLBACK), and the caller
 * tries again after [retryMs].
 */
internal class MsapSessionRotator(
    private val callId: String,
    private val isInitiator: Boolean,
    private val masterKey: ByteArray,
    private val registry: MsapContextRegistry,
    private val probation: MsapProbationManager,
    private val tx: MsapTxPipeline,
    private val rx: MsapRxPipeline,
    private val hook: MsapProbationAuthFailValidationHook,
    private val scheduler: ScheduledExecutorService,
    private val frameBytes: Int,
    private val budgetBytes: Int,
    private val preconnectRatio: Double,
    private val drainMs: Long,
    private val retryMs: Long,
    private val openLane: (token: Int) -> Socket,
    private val onMedia: (ByteArray) -> Unit,
    private val onFatalError: (String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private inner class Lane(val token: Int, val phase: Byte, val socket: Socket)

    private val lock = Any()
    private val deduper = MsapControlDeduper()
    private val lanes = mutableMapOf<Int, Lane>()
    private var txLane: Lane? = null
    private var oldLane: Lane? = null
    private var oldTxCtrlKey: ByteArray? = null
    private var nextRotationId = 1
    private var laneTxBytes = 0L
    private var retryAfterMs = 0L
    private var localPassed = false
    private var remoteReady = false
    @Volatile private var closed = false

    @Volatile var transaction: MsapRotationTransaction? = null
        private set

    /** Rotations that ended back on the old lane. */
    @Volatile var rollbacks = 0
        private set

    /** The lane media is sent on now; during probation, the new one. */
    val newLaneToken: Byte get() = synchronized(lock) { (txLane?.token ?: 0).toByte() }

    /** The key phase of the TX context in use. */
    val txEpochId: Byte get() = synchronized(lock) { txLane?.phase ?: 0 }

    fun isProbationActive(): Boolean = probation.isProbationActive(callId)

    fun start(): Unit = synchronized(lock) {
        val rotationId = nextRotationId++.toByte()
        deduper.markApplied(rotationId)
        registry.create(callId, Direction.TX, 1, 0, masterKey, rotationId)
        registry.create(callId, Direction.RX, 1, 0, masterKey, rotationId)
        txLane = open(1, 0)
    }

    /** Protects one media payload with the TX context and sends it on that context's lane. */
    fun sendMedia(plain: ByteArray) {
        val announce = synchronized(lock) {
            if (closed) return
            val protected = tx.protectWithContext(callId, plain)
            val frame = hook.maybeTamper(protected.context, protected.frame, this)
            write(txLane ?: return, frame)
            laneTxBytes += frame.size
            isInitiator && transaction == null && clock() >= retryAfterMs && laneTxBytes >= budgetBytes * preconnectRatio
        }
        if (announce) announce()
    }

    private fun announce(): Unit = synchronized(lock) {
        val current = txLane ?: return
        val rotationId = nextRotationId++.toByte()
        val token = current.token % 255 + 1
        val phase = (1 - current.phase).toByte()
        registry.create(callId, Direction.RX, token.toByte(), phase, masterKey, rotationId)
        open(token, phase)
        transaction = MsapRotationTransaction(rotationId, token.toByte(), RotationPhase.LOCAL_ANNOUNCED, clock())
        sendControl(current, MsapControlType.AUD_ROTATE_ANNOUNCE, rotationId, token)
        Log.i(TAG, "rotation announced call=$callId rotation=$rotationId token=$token")
    }

    /** Cuts TX over to [lane] and puts its RX context on probation. */
    private fun cutOver(lane: Lane, rotationId: Byte) {
        val from = txLane ?: return
        val oldTx = registry.activeForTx(callId) ?: return
        oldTxCtrlKey = oldTx.authKeyCtrl.copyOf()
        registry.remove(oldTx)
        registry.create(callId, Direction.TX, lane.token.toByte(), lane.phase, masterKey, rotationId)
        oldLane = from
        txLane = lane
        laneTxBytes = 0
        localPassed = false
        remoteReady = false
        val oldRx = registry.lookup(callId, Direction.RX, from.token.toByte(), from.phase)
        val newRx = registry.lookup(callId, Direction.RX, lane.token.toByte(), lane.phase)
        if (oldRx != null && newRx != null) {
            probation.onCommit(callId, oldRx, newRx) { rollBack() }
        }
    }

    /** Local probation failed: both sides go back to the old lane, under keys of a new rotation id. */
    private fun rollBack(): Unit = synchronized(lock) {
        val back = oldLane ?: return
        val failed = txLane ?: return
        val rotationId = nextRotationId++.toByte()
        deduper.markApplied(rotationId)
        rekeyLane(back, rotationId)
        sendControl(back, MsapControlType.AUD_ROLLBACK, rotationId, back.token, oldTxCtrlKey)
        endRotation(closeLane = failed)
        retryAfterMs = clock() + retryMs
        rollbacks++
        Log.w(TAG, "rotation rolled back call=$callId to token=${back.token}")
    }

    /** TX and RX of [lane] again, both under [rotationId]. */
    private fun rekeyLane(lane: Lane, rotationId: Byte) {
        registry.activeForTx(callId)?.let(registry::remove)
        registry.lookup(callId, Direction.RX, lane.token.toByte(), lane.phase)?.let(registry::remove)
        registry.create(callId, Direction.TX, lane.token.toByte(), lane.phase, masterKey, rotationId)
        registry.create(callId, Direction.RX, lane.token.toByte(), lane.phase, masterKey, rotationId)
        txLane = lane
        laneTxBytes = 0
    }

    private fun endRotation(closeLane: Lane?) {
        transaction = null
        oldLane = null
        oldTxCtrlKey = null
        closeLane?.let { lane ->
            scheduler.schedule({ close(lane) }, drainMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun onControl(frame: MsapControlFrameV2, token: Int): Unit = synchronized(lock) {
        when (frame.ctrlType) {
            MsapControlType.AUD_ROTATE_ANNOUNCE -> {
                if (deduper.classify(frame.rotationId) != RotationDecision.PROCESS) return
                deduper.markApplied(frame.rotationId)
                val newToken = frame.toToken.toInt() and 0xFF
                val phase = (1 - (txLane?.phase ?: 0)).toByte()
                registry.create(callId, Direction.RX, newToken.toByte(), phase, masterKey, frame.rotationId)
                val lane = open(newToken, phase)
                transaction = MsapRotationTransaction(frame.rotationId, frame.toToken, RotationPhase.REMOTE_ADOPTED, clock())
                cutOver(lane, frame.rotationId)
                sendControl(lane, MsapControlType.AUD_SYNC, frame.rotationId, newToken)
            }
            MsapControlType.AUD_SYNC -> {
                val t = transaction ?: return
                if (t.rotationId != frame.rotationId || t.phase != RotationPhase.LOCAL_ANNOUNCED) return
                val lane = lanes[token] ?: return
                deduper.markApplied(frame.rotationId)
                cutOver(lane, frame.rotationId)
                transaction = t.copy(phase = RotationPhase.SYNCED)
                sendControl(lane, MsapControlType.AUD_COMMIT, frame.rotationId, token)
            }
            MsapControlType.AUD_COMMIT -> transaction?.let { transaction = it.copy(phase = RotationPhase.COMMITTED) }
            MsapControlType.AUD_READY -> {
                remoteReady = true
                maybeFinish()
            }
            MsapControlType.AUD_ROLLBACK -> {
                if (deduper.classify(frame.rotationId) != RotationDecision.PROCESS) return
                deduper.markApplied(frame.rotationId)
                val back = lanes[frame.toToken.toInt() and 0xFF] ?: return
                val failed = txLane
                probation.rollbackToOldPath(callId, "remote_rollback")
                failed?.let { lane -> registry.lookup(callId, Direction.RX, lane.token.toByte(), lane.phase)?.let(registry::remove) }
                rekeyLane(back, frame.rotationId)
                endRotation(closeLane = failed?.takeIf { it !== back })
                retryAfterMs = clock() + retryMs
                rollbacks++
            }
            MsapControlType.AUD_SYNC_ACK -> Unit
        }
    }

    private fun onFrame(token: Int, frame: ByteArray) {
        when (val result = rx.dispatch(callId, frame, token.toByte())) {
            is MsapRxDispatchResult.Media -> {
                val media = result.result as? UnprotectResult.Success ?: return
                onMedia(media.payload)
                synchronized(lock) {
                    if (!localPassed && oldLane != null && token == txLane?.token &&
                        probation.getProbationStats(callId).validFrames >= PASS_FRAMES
                    ) {
                        probation.authorizeCutover(callId)
                        localPassed = true
                        txLane?.let { sendControl(it, MsapControlType.AUD_READY, 0, it.token) }
                        maybeFinish()
                    }
                }
            }
            is MsapRxDispatchResult.Control -> onControl(result.frame, token)
            is MsapRxDispatchResult.ControlError -> Log.w(TAG, "control frame refused ${result.code}")
        }
    }

    private fun maybeFinish() {
        if (localPassed && remoteReady && oldLane != null) {
            Log.i(TAG, "rotation committed call=$callId token=${txLane?.token}")
            endRotation(closeLane = oldLane)
        }
    }

    /** Decodes a control frame with the control key of the RX context of its lane. */
    fun decodeControl(frame: ByteArray, token: Byte): ControlDecodeResult {
        val context = registry.allForRx(callId).lastOrNull { it.streamToken == token }
            ?: return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)
        return MsapControlFrameV2Codec.decode(frame, context.authKeyCtrl)
    }

    private fun sendControl(lane: Lane, type: MsapControlType, rotationId: Byte, toToken: Int, key: ByteArray? = null) {
        val ctrlKey = key ?: registry.activeForTx(callId)?.authKeyCtrl ?: return
        write(lane, MsapControlFrameV2Codec.encode(MsapControlFrameV2(type, rotationId, toToken.toByte()), ctrlKey, frameBytes))
    }

    private fun open(token: Int, phase: Byte): Lane {
        val lane = Lane(token, phase, openLane(token))
        lanes[token] = lane
        thread(isDaemon = true, name = "msap-lane-$token") {
            val input = DataInputStream(lane.socket.getInputStream())
            val buffer = ByteArray(frameBytes * MAX_FRAMES_PER_READ)
            var pending = ByteArray(0)
            try {
                while (!closed) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    pending += buffer.copyOf(n)
                    val whole = pending.size / frameBytes * frameBytes
                    MsapMediaFrameV2.splitMuxPayload(pending.copyOf(whole), frameBytes).forEach { onFrame(token, it) }
                    pending = pending.copyOfRange(whole, pending.size)
                }
            } catch (e: Exception) {
                if (!closed && lanes[token] === lane) onFatalError("MSAP relay lane $token failed: ${e.message}")
            }
            if (!closed && txLane === lane) onFatalError("MSAP relay lane $token closed")
        }
        return lane
    }

    private fun write(lane: Lane, frame: ByteArray) {
        runCatching { lane.socket.getOutputStream().apply { write(frame); flush() } }
            .onFailure { if (!closed) onFatalError("MSAP relay write failed: ${it.message}") }
    }

    private fun close(lane: Lane): Unit = synchronized(lock) {
        if (lanes[lane.token] === lane) lanes.remove(lane.token)
        runCatching { lane.socket.close() }
    }

    fun release(): Unit = synchronized(lock) {
        closed = true
        lanes.values.forEach { runCatching { it.socket.close() } }
        lanes.clear()
    }

    private companion object {
        const val TAG = "MsapSessionRotator"
        const val PASS_FRAMES = 5
        const val MAX_FRAMES_PER_READ = 16
    }
}
