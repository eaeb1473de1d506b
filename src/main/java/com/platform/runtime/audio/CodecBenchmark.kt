/*
 * Times repeated encode calls on one codec and frame, then summarizes per-call latency as
 * ceiling-index percentiles and a mean over the unsorted samples.
 */
package com.platform.runtime.audio

/**
 * Runtime codec benchmark harness.
 * Measures on-device encode latency.
 */
object CodecBenchmark {
    fun measure(
        codec: AudioCodec,
        frameSamples: ShortArray,
        iterations: Int = 1000,
    ): CodecBenchmarkReport {
        require(iterations > 0) { "iterations must be > 0" }

        val latenciesMs = DoubleArray(iterations)
        for (i in 0 until iterations) {
            val start = System.nanoTime()
            codec.encode(frameSamples)
            val endNs = System.nanoTime()
            // Only elapsed wall time counts, and encode's output is discarded.
            latenciesMs[i] = (endNs - start).toDouble() / 1_000_000.0
        }

        val sorted = latenciesMs.sorted()
        val latency = LatencyStats(
            p50Ms = percentile(sorted, 0.50),
            p95Ms = percentile(sorted, 0.95),
            p99Ms = percentile(sorted, 0.99),
            meanMs = latenciesMs.average(),
        )

        return CodecBenchmarkReport(
            codecName = codec.name,
            iterations = iterations,
            latency = latency,
        )
    }

    private fun percentile(sorted: List<Double>, p: Double): Double {
        if (sorted.isEmpty()) return 0.0
        // The index is ceil((n-1)·p), clamped to the list bounds; for n=1000 and p=0.95,
        // ceil(949.05) picks index 950.
        val idx = kotlin.math.ceil((sorted.size - 1) * p).toInt().coerceIn(0, sorted.lastIndex)
        return sorted[idx]
    }
}
