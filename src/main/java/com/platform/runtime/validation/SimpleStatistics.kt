/*
 * Collects doubles and reports mean, min, max, count and a percentile, returning 0.0 for each
 * statistic when empty.
 */
package com.platform.runtime.validation

class SimpleStatistics {
  private val values = mutableListOf<Double>()

  fun addValue(value: Double) {
    values.add(value)
  }

  fun getMean(): Double = if (values.isNotEmpty()) values.average() else 0.0

  fun getMin(): Double = if (values.isNotEmpty()) values.minOrNull() ?: 0.0 else 0.0

  fun getMax(): Double = if (values.isNotEmpty()) values.maxOrNull() ?: 0.0 else 0.0

  fun getN(): Long = values.size.toLong()

  fun percentile(percent: Double): Double {
    if (values.isEmpty()) return 0.0
    val sorted = values.sorted()
    // Takes the truncated rank without interpolation: for 5 values and percent 90, 0.9 × 4 = 3.6
    // becomes index 3.
    val index = (percent / 100.0 * (sorted.size - 1)).toInt()
    return sorted[index]
  }
}
