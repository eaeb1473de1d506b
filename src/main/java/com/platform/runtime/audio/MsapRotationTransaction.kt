package com.platform.runtime.audio

// ---------------------------------------------------------------------------
// MsapRotationTransaction snapshot
// ---------------------------------------------------------------------------

/**
 * Immutable snapshot of a rotation transaction returned to the caller.
 */
data class MsapRotationTransaction(
    val rotationId: Byte,
    val toToken: Byte,
    val phase: RotationPhase,
    val startedAtMs: Long,
)
