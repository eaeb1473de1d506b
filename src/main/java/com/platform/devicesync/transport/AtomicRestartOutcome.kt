package com.platform.devicesync.transport

/** Whether an atomic restart may run now, the health profile that applies, and why. */
data class AtomicRestartOutcome(
    val decision: RestartDecision,
    val healthProfile: TunnelHealthProfile,
    val reason: String,
)
