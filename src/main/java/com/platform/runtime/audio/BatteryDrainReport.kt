/*
 * Holds the result of BatteryProfiler.calculate: the measured time span, the charge lost and the
 * hourly drain rate.
 */
package com.platform.runtime.audio

data class BatteryDrainReport(
    val durationHours: Double,
    val drainMicroAh: Long,
    val drainPercentPerHour: Double,
)
