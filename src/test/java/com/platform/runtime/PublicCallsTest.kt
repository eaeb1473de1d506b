package com.platform.runtime

import com.platform.devicesync.update.DirectHttpsClient
import com.platform.runtime.audio.AudioTransportMode
import com.platform.runtime.audio.BatteryProfiler
import com.platform.runtime.audio.BatterySample
import com.platform.runtime.audio.ChaCha20AudioScrambler
import com.platform.runtime.audio.CodecBenchmark
import com.platform.runtime.audio.OpusCodec
import com.platform.runtime.audio.OptimizedFrameDecoder
import com.platform.runtime.audio.OptimizedFrameEncoder
import com.platform.runtime.signaling.AudioTransportSignaling
import com.platform.runtime.validation.SimpleStatistics
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The public calls nothing in the app calls yet, each through its own API. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    /**
     * The decoder gets the same sequence and epoch that were used to encode; a frame is accepted
     * only when they match.
     */
    @Test fun scrambledFramesRoundTripAndTamperingOrAnotherSequenceIsRefused() {
        val scrambler = ChaCha20AudioScrambler(ByteArray(32) { it.toByte() })
        val audio = ByteArray(8) { (it * 7).toByte() }
        val frame = OptimizedFrameEncoder(scrambler).encode(audio, sequence = 5, epochId = 1)
        val decoder = OptimizedFrameDecoder(scrambler)
        assertArrayEquals(audio, decoder.decode(frame, 5, 1)!!.audioData)
        // Flipping one bit of byte 0 makes decode return null rather than altered audio.
        assertNull(decoder.decode(frame.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }, 5, 1))
        // Sequence 6 is refused for a frame encoded as 5.
        assertNull(decoder.decode(frame, 6, 1))
    }

    @Test fun benchmarkBatteryAndStatistics() {
        // 320 silent samples; the only ordering checked is p50 <= p99.
        val report = CodecBenchmark.measure(OpusCodec(), ShortArray(320), iterations = 20)
        assertEquals(20, report.iterations)
        assertTrue(report.latency.p50Ms <= report.latency.p99Ms)

        // 500_000 µAh is 500 mAh, or 10 % of 5_000 mAh. The expected 10 % per hour puts the two
        // samples one hour (3_600_000 ms) apart.
        val drain = BatteryProfiler.calculate(listOf(BatterySample(3_600_000, 1_000_000), BatterySample(0, 1_500_000)), batteryCapacityMah = 5_000.0)
        assertEquals(500_000L, drain.drainMicroAh)
        assertEquals(10.0, drain.drainPercentPerHour, 1e-9)

        // The values are added unsorted. The mean of 1..5 is 3, and the 95th percentile comes out
        // at 4.0, not at the maximum of 5.
        val stats = SimpleStatistics().apply { listOf(5.0, 1.0, 4.0, 2.0, 3.0).forEach(::addValue) }
        assertEquals(3.0, stats.getMean(), 1e-9)
        assertEquals(4.0, stats.percentile(95.0), 1e-9)
    }

    @Test fun transportNegotiationAndADirectHttpsRefusal() {
        // addTransportMode keeps the existing fields and adds transport_mode as the lowercase mode
        // name.
        val offer = AudioTransportSignaling.addTransportMode(JSONObject().put("callId", "c"), AudioTransportMode.MSAP_OPTIMIZED)
        assertEquals("msap_optimized", offer.getString("transport_mode"))
        assertEquals("c", offer.getString("callId"))

        // With no edge selected, fetchManifest must throw an IOException instead of returning.
        DirectHttpsClient.clearSelection()
        val manifest = runCatching { DirectHttpsClient.fetchManifest() }.exceptionOrNull()
        assertTrue(manifest is IOException && manifest.message!!.startsWith("No edge selected"))
    }
}
