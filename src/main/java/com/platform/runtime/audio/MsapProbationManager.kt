/*
 * Tracks, per call id, a probation period after a crypto context rotation. onCommit binds an old
 * and a new MsapCryptoContext, marks the new one PROBATION and arms a timeout. onMediaResult feeds
 * unprotect outcomes in, and authentication failures on the new context count toward a failure
 * threshold. authorizeCutover promotes the new context, retires the old one in the registry and
 * schedules its later removal. A failure, from the threshold, the timeout or rollbackToOldPath,
 * removes the new context and reactivates the old one. All map and context state changes happen
 * under one lock, while callbacks and most logging run after it is released, using small action
 * records built inside it.
 */
package com.platform.runtime.audio

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

/**
 * The clock and both delays are injectable; elapsed times are only clock() minus the commit
 * reading, so tests can drive them with a fake clock.
 */
class MsapProbationManager(
    private val registry: MsapContextRegistry,
    private val scheduler: ScheduledExecutorService,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val probationTimeoutMs: Long = PROBATION_TIMEOUT_MS,
    private val retiredCleanupMs: Long = RETIRED_CLEANUP_MS
) {

    private val log: Logger = Logger.getLogger(TAG)
    // Guards both maps and every state or retiredAt change made here; methods named ...Locked
    // assume it is already held.
    private val lock = Any()
    // Holds at most one probation per call id; an entry leaves only through completePassLocked or
    // completeFailureLocked.
    private val activeProbations = mutableMapOf<String, ProbationState>()
    // Outcome of the last finished probation per call, kept until the next commit for that call
    // clears it.
    private val lastStats = mutableMapOf<String, ProbationStats>()

    fun onCommit(
        callId: String,
        oldCtx: MsapCryptoContext,
        newCtx: MsapCryptoContext,
        onRollback: () -> Unit
    ) {
        var oldTimeout: ScheduledFuture<*>? = null
        synchronized(lock) {
            val existing = activeProbations[callId]
            // A repeated commit with the same two instances, compared by identity, is a no-op, so
            // the running timeout and counters are kept; any other commit replaces the entry and
            // restarts counters and timeout.
            if (existing != null && existing.oldContext === oldCtx && existing.newContext === newCtx) {
                return
            }
            oldTimeout = existing?.timeoutFuture
            existing?.cleanupFuture?.cancel(false)
            // During probation the old context remains the live path; only the new one carries
            // PROBATION.
            oldCtx.state = ContextState.ACTIVE
            oldCtx.retiredAt = null
            newCtx.state = ContextState.PROBATION
            newCtx.retiredAt = null

            val now = clock()
            val state = ProbationState(
                callId = callId,
                oldContext = oldCtx,
                newContext = newCtx,
                startedAtMs = now,
                onRollback = onRollback
            )
            activeProbations[callId] = state
            // Clearing this makes getProbationStats report the live counters of this probation
            // rather than an earlier outcome.
            lastStats.remove(callId)
            // The task captures this exact state object so handleProbationTimeout can tell whether
            // it was replaced.
            state.timeoutFuture = scheduler.schedule({
                handleProbationTimeout(state)
            }, probationTimeoutMs, TimeUnit.MILLISECONDS)
            // Bytes are printed as unsigned with and 0xFF, so a byte of -2 appears as 254.
            log.info(
                "msap_probation_bound call_id=$callId old_rotation_id=${oldCtx.rotationIdOwner.toInt() and 0xFF} " +
                    "old_streamToken=${oldCtx.streamToken.toInt() and 0xFF} old_keyPhase=${oldCtx.keyPhase.toInt() and 0xFF} " +
                    "new_rotation_id=${newCtx.rotationIdOwner.toInt() and 0xFF} " +
                    "new_streamToken=${newCtx.streamToken.toInt() and 0xFF} new_keyPhase=${newCtx.keyPhase.toInt() and 0xFF} " +
                    "rebound=${existing != null}"
            )
        }
        // Cancelled outside the lock so a timeout task already running and waiting on the lock is
        // not cancelled while this thread holds it; with cancel(false) it is never interrupted,
        // and it finds its own probation replaced when it gets the lock, so it does nothing.
        oldTimeout?.cancel(false)
    }

    fun onMediaResult(
        callId: String,
        ctx: MsapCryptoContext,
        result: UnprotectResult
    ) {
        // These holders are filled under the lock and acted on after it is released, so onRollback
        // and the warnings never run while the lock is held.
        var passAction: PassAction? = null
        var failAction: FailAction? = null
        var activeFailLog: ActiveAuthFail? = null
        synchronized(lock) {
            val probation = activeProbations[callId]
            if (probation == null) {
                // With no probation for the call nothing is counted: AUTH_FAIL on an ACTIVE
                // context is only logged after the lock, and errors on a RETIRED context are
                // logged at fine level.
                if (ctx.state == ContextState.ACTIVE && result == UnprotectResult.Error(UnprotectError.AUTH_FAIL)) {
                    activeFailLog = ActiveAuthFail(callId = callId, contextId = contextId(ctx))
                } else if (ctx.state == ContextState.RETIRED && result is UnprotectResult.Error) {
                    log.fine("msap_retired_context_drop call_id=$callId context_id=${contextId(ctx)} result=${result.code}")
                }
                // return@synchronized leaves only the lock block; the holders below are still
                // checked.
                return@synchronized
            }

            // Runs for any context of this call, the old one included, before classification.
            maybeLogForensicLocked(probation, ctx, result)
            when {
                ctx === probation.newContext -> {
                    when (result) {
                        is UnprotectResult.Success -> {
                            probation.validFrames += 1
                            // Only the first success builds a PassAction, so it always reports
                            // validFrames=1; it logs local readiness but does not finish the
                            // probation, which needs authorizeCutover.
                            if (!probation.localReadyLogged) {
                                probation.localReadyLogged = true
                                passAction = PassAction(
                                    callId = probation.callId,
                                    contextId = contextId(probation.newContext),
                                    rotationId = probation.newContext.rotationIdOwner,
                                    streamToken = probation.newContext.streamToken,
                                    keyPhase = probation.newContext.keyPhase,
                                    validFrames = probation.validFrames,
                                    elapsedMs = elapsedMsLocked(probation)
                                )
                            }
                        }
                        is UnprotectResult.Error -> {
                            // Only AUTH_FAIL counts; other error codes on the new context change
                            // nothing. With a threshold of 3, the third AUTH_FAIL fails the
                            // probation and removes it, so later frames find no probation.
                            if (result.code == UnprotectError.AUTH_FAIL) {
                                probation.badFrames += 1
                                log.warning(
                                    "msap_probation_media_bad call_id=$callId context_id=${contextId(ctx)} " +
                                        "badFrames=${probation.badFrames} elapsedMs=${elapsedMsLocked(probation)}"
                                )
                                if (probation.badFrames >= PROBATION_BAD_THRESHOLD) {
                                    failAction = completeFailureLocked(probation, "auth_fail_threshold")
                                }
                            }
                        }
                    }
                }
                // A context matching neither branch, such as another context not yet retired,
                // falls through with only the forensic log.
                ctx === probation.oldContext || ctx.state == ContextState.RETIRED -> {
                    if (result is UnprotectResult.Error) {
                        log.fine("msap_retired_or_old_context_ignored call_id=$callId context_id=${contextId(ctx)} result=${result.code}")
                    }
                }
            }
        }
        passAction?.let {
            log.info(
                "msap_probation_local_ready call_id=${it.callId} context_id=${it.contextId} " +
                    "rotation_id=${it.rotationId.toInt() and 0xFF} streamToken=${it.streamToken.toInt() and 0xFF} keyPhase=${it.keyPhase.toInt() and 0xFF} " +
                    "validFrames=${it.validFrames} elapsedMs=${it.elapsedMs}"
            )
        }
        failAction?.let {
            // onRollback runs before the failure logs and outside the lock, so other threads are
            // not blocked on the lock while it runs.
            it.onRollback()
            log.warning(
                "msap_probation_failure_classified call_id=${it.callId} context_id=${it.contextId} " +
                    "class=auth_mac_failure reason=${it.reason}"
            )
            log.warning(
                "msap_probation_failed call_id=${it.callId} context_id=${it.contextId} " +
                    "rotation_id=${it.rotationId.toInt() and 0xFF} streamToken=${it.streamToken.toInt() and 0xFF} keyPhase=${it.keyPhase.toInt() and 0xFF} " +
                    "badFrames=${it.badFrames} elapsedMs=${it.elapsedMs} reason=${it.reason}"
            )
            log.warning("msap_rotation_rollback_keep_old_path call_id=${it.callId} reason=${it.reason}")
        }
        activeFailLog?.let {
            log.warning("msap_active_context_auth_fail call_id=${it.callId} context_id=${it.contextId}")
        }
    }

    // True from onCommit until the probation passes or fails.
    fun isProbationActive(callId: String): Boolean = synchronized(lock) {
        activeProbations.containsKey(callId)
    }

    fun authorizeCutover(callId: String) {
        val action = synchronized(lock) {
            // synchronized is inline, so this return leaves authorizeCutover entirely and an
            // unknown or already finished call logs nothing.
            val probation = activeProbations[callId] ?: return
            completePassLocked(probation)
        }
        log.info(
            "msap_global_cutover_authorized call_id=${action.callId} context_id=${action.contextId} " +
                "rotation_id=${action.rotationId.toInt() and 0xFF} streamToken=${action.streamToken.toInt() and 0xFF} keyPhase=${action.keyPhase.toInt() and 0xFF} " +
                "validFrames=${action.validFrames} elapsedMs=${action.elapsedMs}"
        )
    }

    fun rollbackToOldPath(callId: String, reason: String) {
        synchronized(lock) {
            // The FailAction is discarded here, so unlike the threshold and timeout paths this one
            // neither invokes onRollback nor logs; it only restores the old context and removes
            // the new one.
            val probation = activeProbations[callId] ?: return
            completeFailureLocked(probation, reason)
        }
    }

    // Lookup order: a live probation (passed=false, elapsed up to now), then the last finished
    // outcome, then all-zero stats for a call never seen.
    fun getProbationStats(callId: String): ProbationStats = synchronized(lock) {
        activeProbations[callId]?.toStats(elapsedMsLocked(activeProbations[callId]!!))
            ?: lastStats[callId]
            ?: ProbationStats(0, 0, 0L, false)
    }

    private fun handleProbationTimeout(timedOut: ProbationState) {
        val action = synchronized(lock) {
            // A timeout whose probation was replaced by a rebind, or already finished, fails this
            // identity check and leaves the current entry alone.
            val probation = activeProbations[timedOut.callId]?.takeIf { it === timedOut } ?: return
            completeFailureLocked(probation, "timeout")
        }
        // Any probation not cut over or failed within probationTimeoutMs ends here, whatever its
        // frame counts.
        action.onRollback()
        log.warning(
            "msap_probation_failure_classified call_id=${action.callId} context_id=${action.contextId} " +
                "class=timeout_no_media reason=${action.reason}"
        )
        log.warning(
            "msap_probation_failed call_id=${action.callId} context_id=${action.contextId} " +
                "rotation_id=${action.rotationId.toInt() and 0xFF} streamToken=${action.streamToken.toInt() and 0xFF} keyPhase=${action.keyPhase.toInt() and 0xFF} " +
                "badFrames=${action.badFrames} elapsedMs=${action.elapsedMs} reason=${action.reason}"
        )
        log.warning("msap_rotation_rollback_keep_old_path call_id=${action.callId} reason=${action.reason}")
    }

    // The old context is retired at once and removed after retiredCleanupMs, so late frames that
    // still use it can be told apart. A later commit that uses it again (making it active, or
    // retiring it anew) keeps it.
    private fun completePassLocked(probation: ProbationState): PassAction {
        // If the timeout task is already waiting on the lock, cancel(false) does not stop it, but
        // its identity check fails once this method removes the entry.
        probation.timeoutFuture?.cancel(false)
        probation.timeoutFuture = null
        probation.newContext.state = ContextState.ACTIVE
        probation.newContext.retiredAt = null
        registry.retire(probation.oldContext)
        // Read after retire so the cleanup task can compare by equality against the value current
        // when it fires.
        val retiredAt = probation.oldContext.retiredAt
        probation.cleanupFuture = scheduler.schedule({
            synchronized(lock) {
                val ctx = probation.oldContext
                // return@schedule ends the task, so neither the removal nor the removal log
                // happens; the log otherwise runs after the lock is released.
                if (ctx.state != ContextState.RETIRED || ctx.retiredAt != retiredAt) return@schedule
                registry.remove(ctx)
            }
            log.info("msap_retired_context_removed call_id=${probation.callId} context_id=${contextId(probation.oldContext)}")
        }, retiredCleanupMs, TimeUnit.MILLISECONDS)
        val elapsedMs = elapsedMsLocked(probation)
        val stats = ProbationStats(
            validFrames = probation.validFrames,
            badFrames = probation.badFrames,
            elapsedMs = elapsedMs,
            passed = true
        )
        // Removed only after the stats are built from the same counters, so lastStats matches the
        // action returned.
        activeProbations.remove(probation.callId)
        lastStats[probation.callId] = stats
        return PassAction(
            callId = probation.callId,
            contextId = contextId(probation.newContext),
            rotationId = probation.newContext.rotationIdOwner,
            streamToken = probation.newContext.streamToken,
            keyPhase = probation.newContext.keyPhase,
            validFrames = probation.validFrames,
            elapsedMs = elapsedMs
        )
    }

    // Shared by the threshold, timeout and rollbackToOldPath paths; each caller decides whether to
    // invoke the returned onRollback.
    private fun completeFailureLocked(probation: ProbationState, reason: String): FailAction {
        probation.timeoutFuture?.cancel(false)
        probation.timeoutFuture = null
        probation.cleanupFuture?.cancel(false)
        probation.cleanupFuture = null
        // The new context leaves the registry at once, whereas on a pass the old one lingers as
        // RETIRED for retiredCleanupMs.
        registry.remove(probation.newContext)
        probation.oldContext.state = ContextState.ACTIVE
        probation.oldContext.retiredAt = null
        val elapsedMs = elapsedMsLocked(probation)
        val stats = ProbationStats(
            validFrames = probation.validFrames,
            badFrames = probation.badFrames,
            elapsedMs = elapsedMs,
            passed = false
        )
        activeProbations.remove(probation.callId)
        lastStats[probation.callId] = stats
        return FailAction(
            callId = probation.callId,
            contextId = contextId(probation.newContext),
            rotationId = probation.newContext.rotationIdOwner,
            streamToken = probation.newContext.streamToken,
            keyPhase = probation.newContext.keyPhase,
            badFrames = probation.badFrames,
            elapsedMs = elapsedMs,
            reason = reason,
            onRollback = probation.onRollback
        )
    }

    // Logs only the first few frames seen after a commit.
    private fun maybeLogForensicLocked(
        probation: ProbationState,
        ctx: MsapCryptoContext,
        result: UnprotectResult
    ) {
        if (probation.forensicFramesLogged >= FORENSIC_FRAMES_AFTER_COMMIT) return
        probation.forensicFramesLogged += 1
        // Errors carry no packet index and are shown as "na".
        val packetIndex = (result as? UnprotectResult.Success)?.packetIndex?.toString() ?: "na"
        val unprotect = when (result) {
            is UnprotectResult.Success -> "success"
            is UnprotectResult.Error -> result.code.name.lowercase()
        }
        log.info(
            "msap_probation_forensic call_id=${probation.callId} " +
                "rotation_id=${ctx.rotationIdOwner.toInt() and 0xFF} streamToken=${ctx.streamToken.toInt() and 0xFF} keyPhase=${ctx.keyPhase.toInt() and 0xFF} " +
                "packet_index=$packetIndex context_id=${contextId(ctx)} classifier_result=media unprotect_result=$unprotect"
        )
    }

    // Floored at zero: startedAtMs 1000 with the clock at 800 gives 0, not -200.
    private fun elapsedMsLocked(probation: ProbationState): Long = (clock() - probation.startedAtMs).coerceAtLeast(0L)

    // Example: streamToken 3, keyPhase 1 and rotationIdOwner 7 in state PROBATION give
    // "3:1:7:probation"; the state suffix follows the context, so one context can log different
    // ids over time.
    private fun contextId(ctx: MsapCryptoContext): String = buildString {
        append((ctx.streamToken.toInt() and 0xFF))
        append(':')
        append((ctx.keyPhase.toInt() and 0xFF))
        append(':')
        append((ctx.rotationIdOwner.toInt() and 0xFF))
        append(':')
        append(ctx.state.name.lowercase())
    }

    // Its mutable counters and futures change only under the lock, and instances are matched by
    // identity (===), never by data-class equality.
    private data class ProbationState(
        val callId: String,
        val oldContext: MsapCryptoContext,
        val newContext: MsapCryptoContext,
        val startedAtMs: Long,
        val onRollback: () -> Unit,
        var validFrames: Int = 0,
        var badFrames: Int = 0,
        var localReadyLogged: Boolean = false,
        var forensicFramesLogged: Int = 0,
        var timeoutFuture: ScheduledFuture<*>? = null,
        var cleanupFuture: ScheduledFuture<*>? = null
    ) {
        /**
         * Always passed=false, since only a finished probation can have passed and those are read
         * from lastStats.
         */
        fun toStats(elapsedMs: Long): ProbationStats = ProbationStats(
            validFrames = validFrames,
            badFrames = badFrames,
            elapsedMs = elapsedMs,
            passed = false
        )
    }

    // Snapshot copied under the lock so the readiness or cutover log can be written after release.
    private data class PassAction(
        val callId: String,
        val contextId: String,
        val rotationId: Byte,
        val streamToken: Byte,
        val keyPhase: Byte,
        val validFrames: Int,
        val elapsedMs: Long
    )

    // Carries the onRollback callback out of the lock so it can be invoked unlocked.
    private data class FailAction(
        val callId: String,
        val contextId: String,
        val rotationId: Byte,
        val streamToken: Byte,
        val keyPhase: Byte,
        val badFrames: Int,
        val elapsedMs: Long,
        val reason: String,
        val onRollback: () -> Unit
    )

    private data class ActiveAuthFail(
        val callId: String,
        val contextId: String
    )

    // The two delays serve only as constructor defaults; the bad-frame threshold and forensic
    // frame count are fixed for every instance.
    companion object {
        private const val TAG = "MsapProbationManager"
        private const val PROBATION_TIMEOUT_MS = 5_000L
        private const val RETIRED_CLEANUP_MS = 5_000L
        private const val PROBATION_BAD_THRESHOLD = 3
        private const val FORENSIC_FRAMES_AFTER_COMMIT = 8
    }
}
