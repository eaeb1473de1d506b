package com.platform.runtime.audio

/**
 * A battery charge counter reading taken at a point in time.
 */
data class BatterySample(
    val timestampMs: Long,
    val chargeMicroAh: Long,
)
