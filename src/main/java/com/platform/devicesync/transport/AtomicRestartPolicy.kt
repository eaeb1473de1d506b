/*
 * Decides whether an atomic restart may run now, returning a decision, a tunnel health profile and
 * a reason string. evaluate picks the profile from readiness flags, then checks bootstrap
 * instability and then a rollback cooldown, in that order. It allows the restart only when neither
 * check defers.
 */
package com.platform.devicesync.transport

object AtomicRestartPolicy {
    private const val ROLLBACK_LOOP_COOLDOWN_MS = 15_000L

    fun evaluate(
        context: RestartEligibilityContext,
        nowMs: Long,
        lastRollbackAtMs: Long,
        allowBootstrapAtomicRestart: Boolean = false
    ): AtomicRestartOutcome {
        val bootstrapUnstable = isBootstrapUnstable(context)
        // The profile is picked before any early return, so deferred outcomes carry it too.
        // Signaling alone not being ready still yields BOOTSTRAP_SAFE without causing a deferral.
        val profile = if (bootstrapUnstable || !context.signalingReady) {
            TunnelHealthProfile.BOOTSTRAP_SAFE
        } else {
            TunnelHealthProfile.STEADY_STATE
        }
        if (bootstrapUnstable && !allowBootstrapAtomicRestart) {
            return AtomicRestartOutcome(
                decision = RestartDecision.DEFER,
                healthProfile = profile,
                reason = "restart_deferred_bootstrap_phase"
            )
        }
        // A non-positive timestamp means no rollback is recorded. For example, a rollback at
        // 100_000 and now 110_000 gives 10_000 elapsed, which defers, while now 115_000 or a
        // negative elapsed time does not.
        if (lastRollbackAtMs > 0L && (nowMs - lastRollbackAtMs) in 0 until ROLLBACK_LOOP_COOLDOWN_MS) {
            return AtomicRestartOutcome(
                decision = RestartDecision.DEFER,
                healthProfile = profile,
                reason = "restart_deferred_cooldown_after_rollback"
            )
        }
        return AtomicRestartOutcome(
            decision = RestartDecision.ALLOW,
            healthProfile = profile,
            reason = when (profile) {
                TunnelHealthProfile.BOOTSTRAP_SAFE -> "health_profile_bootstrap_safe"
                TunnelHealthProfile.STEADY_STATE -> "health_profile_steady_state"
            }
        )
    }

    private fun isBootstrapUnstable(context: RestartEligibilityContext): Boolean {
        return context.policyEpoch <= 0L ||
            !context.identityReady ||
            !context.authReady ||
            context.provisioningInProgress
    }
}
