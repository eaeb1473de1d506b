package com.platform.runtime.audio

/** Rotation values derived for one call from a [MsapRotationPolicy]. */
data class EffectiveMsapRotationPolicy(
    val budgetBytes: Int,
    val preconnectRatio: Double,
    val drainMs: Int,
    val retryMs: Int,
)
