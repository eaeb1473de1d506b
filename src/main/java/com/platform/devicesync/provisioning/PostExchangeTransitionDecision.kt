package com.platform.devicesync.provisioning

enum class ContinuationMode {
    FLP_NATIVE,
}

/** What provisioning does after the token exchange. */
data class PostExchangeTransitionDecision(
    val continuationMode: ContinuationMode,
    val restartRequired: Boolean,
    val commitBeforeRestart: Boolean,
    val nextState: String,
    val auditReason: String,
) {
    /** Only the flp_atomic contract asks for a restart. */
    val requiresFlpAtomicRestart: Boolean
        get() = restartRequired
}
