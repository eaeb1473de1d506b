package com.platform.devicesync.provisioning

/** The exchange's continuation contract as the post-exchange decider reads it. */
data class ExchangeContinuationDto(
    val mode: String,
    val restartRequired: Boolean,
    val restartMode: String,
    val healthProfile: String,
    val bootstrapPhase: ExchangeBootstrapPhaseDto,
)

data class ExchangeBootstrapPhaseDto(
    val policyEpoch: Int,
    val identityReady: Boolean,
    val signalingReady: Boolean,
)

fun ProvisioningClient.ContinuationContract.toExchangeContinuationDto(): ExchangeContinuationDto =
    ExchangeContinuationDto(
        mode = mode,
        restartRequired = restartRequired,
        restartMode = restartMode,
        healthProfile = healthProfile,
        bootstrapPhase = ExchangeBootstrapPhaseDto(policyEpoch, identityReady, signalingReady),
    )
