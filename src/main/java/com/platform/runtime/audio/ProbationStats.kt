package com.platform.runtime.audio

/**
 * Probation statistics
 */
data class ProbationStats(
    val validFrames: Int,
    val badFrames: Int,
    val elapsedMs: Long,
    val passed: Boolean
)
