package com.platform.runtime.audio

/** Encode latency of one codec over a number of iterations. */
data class CodecBenchmarkReport(
    val codecName: String,
    val iterations: Int,
    val latency: LatencyStats,
)

/** Latency percentiles and mean, in milliseconds. */
data class LatencyStats(
    val p50Ms: Double,
    val p95Ms: Double,
    val p99Ms: Double,
    val meanMs: Double,
)
