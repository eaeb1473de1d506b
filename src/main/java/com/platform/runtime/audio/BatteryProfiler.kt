/*
 * Turns charge-counter readings into a drain rate. After sorting the readings by time, it uses
 * only the earliest and latest samples.
 */
package com.platform.runtime.audio

object BatteryProfiler {
    fun calculate(
        samples: List<BatterySample>,
        batteryCapacityMah: Double
    ): BatteryDrainReport {
        require(samples.size >= 2) { "at least two battery samples are required" }
        require(batteryCapacityMah > 0) { "battery capacity must be positive" }

        val ordered = samples.sortedBy { it.timestampMs }
        val start = ordered.first()
        val end = ordered.last()
        // The time span is floored at 1 ms so the later division never divides by zero; for
        // example, 7,200,000 ms gives 2.0 hours.
        val durationHours = (end.timestampMs - start.timestampMs)
            .coerceAtLeast(1L)
            .toDouble() / 3_600_000.0

        // A charge gain clamps to zero. For example, losing 500,000 µAh on a 4000 mAh battery
        // gives 500 mAh, which is 12.5 %, or 6.25 %/h over 2 hours.
        val drainMicroAh = (start.chargeMicroAh - end.chargeMicroAh).coerceAtLeast(0L)
        val drainMah = drainMicroAh.toDouble() / 1000.0
        val drainPercent = (drainMah / batteryCapacityMah) * 100.0
        val drainPerHour = drainPercent / durationHours

        return BatteryDrainReport(
            durationHours = durationHours,
            drainMicroAh = drainMicroAh,
            drainPercentPerHour = drainPerHour,
        )
    }
}
