/*
 * Validates an exchange continuation and maps it to exactly one of two transition decisions, or
 * throws IllegalStateException carrying a short reason code. The checks run in a fixed order:
 * mode, policy epoch, health profile, bootstrap consistency and then the restart contract, so the
 * first failing rule sets the error code. The legacy runtime entry is only reported as present or
 * absent and never changes the decision.
 */
package com.platform.devicesync.provisioning

object ProvisioningPostExchangeDecider {
    fun decide(
        continuation: ExchangeContinuationDto,
        personalRuntimeEntryLegacy: String?
    ): ProvisioningTransitionResult {
        if (continuation.mode != "flp_native") {
            throw IllegalStateException("post_exchange_invalid_continuation_mode")
        }
        if (continuation.bootstrapPhase.policyEpoch < 0) {
            throw IllegalStateException("post_exchange_invalid_policy_epoch")
        }
        if (
            continuation.healthProfile != "bootstrap_safe" &&
            continuation.healthProfile != "steady_state"
        ) {
            throw IllegalStateException("post_exchange_invalid_health_profile")
        }

        // While bootstrapping, meaning epoch 0 or identity not ready, only "bootstrap_safe"
        // passes. For example, epoch 0 with "steady_state" throws.
        if ((continuation.bootstrapPhase.policyEpoch == 0 ||
                continuation.bootstrapPhase.identityReady == false) &&
            continuation.healthProfile != "bootstrap_safe"
        ) {
            throw IllegalStateException("post_exchange_invalid_bootstrap_health_profile")
        }

        // Only two restart pairings are accepted. A mismatch such as restartRequired true with
        // "none" falls to else and throws.
        val decision = when {
            continuation.restartRequired == false && continuation.restartMode == "none" -> {
                PostExchangeTransitionDecision(
                    continuationMode = ContinuationMode.FLP_NATIVE,
                    restartRequired = false,
                    commitBeforeRestart = false,
                    nextState = "ready",
                    auditReason = "post_exchange_continue_without_restart"
                )
            }

            continuation.restartRequired == true && continuation.restartMode == "flp_atomic" -> {
                PostExchangeTransitionDecision(
                    continuationMode = ContinuationMode.FLP_NATIVE,
                    restartRequired = true,
                    commitBeforeRestart = true,
                    nextState = "restarting_vpn",
                    auditReason = "post_exchange_flp_atomic_restart"
                )
            }

            else -> throw IllegalStateException("post_exchange_invalid_restart_contract")
        }

        // A whitespace-only legacy value counts as absent, and legacyFieldUsedForDecision is false
        // on every path.
        return ProvisioningTransitionResult(
            decision = decision,
            legacyFieldPresent = !personalRuntimeEntryLegacy.isNullOrBlank(),
            legacyFieldUsedForDecision = false
        )
    }
}
