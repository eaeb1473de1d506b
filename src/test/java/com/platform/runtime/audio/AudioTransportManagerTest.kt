package com.platform.runtime.audio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.platform.devicesync.StandIns
import com.platform.runtime.call.RuntimeCallManager
import com.platform.runtime.flp.FlpProxyEngine
import com.meldera.core.ports.AudioPlayback
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** Two calls' ends in one process, caller and callee, over the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class AudioTransportManagerTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The playback thread writes this list while the test thread reads it, so it must be
     * thread-safe.
     */
    private val played = CopyOnWriteArrayList<Short>()
    /** The speaker: what the app plays is kept (AudioTrack's short writes are not observable here). */
    private val speaker = object : AudioPlayback {
        override fun start(sampleRateHz: Int) = Unit
        override fun write(pcm: ShortArray, offset: Int, len: Int) { for (i in offset until offset + len) played += pcm[i] }
        override fun stop() = Unit
    }
    private val managers = mutableListOf<AudioTransportManager>()
    private val errors = LinkedBlockingQueue<String>()
    private val callId = UUID.randomUUID().toString()

    @Before fun up() {
        StandIns.start()
        // a 440 Hz tone at the microphone, in real time
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Each read sleeps 20 ms to pace the source in real time. An interrupt ends the
                // read with 0 samples and leaves the interrupt flag set.
                try { Thread.sleep(20) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return 0 }
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000)).toInt().toShort()
                return sizeInShorts
            }
        })
    }

    @After fun down() {
        // Managers are released before the source is cleared, so no capture thread is still
        // reading when the source goes away.
        managers.forEach { it.release() }
        ShadowAudioRecord.clearSource()
        StandIns.stop()
    }

    /**
     * Both ends share the call id and the 32-byte master key, so they join one call and derive
     * matching keys.
     */
    private fun end(isInitiator: Boolean, budget: Int = 1_000_000, retryMs: Int = 60_000) = AudioTransportManager(
        context = app, codecPolicy = CodecPolicy(), callMasterKey = ByteArray(32) { 3 }, callId = callId,
        isInitiator = isInitiator, flpProxyEngine = FlpProxyEngine("172.20.0.10", 443),
        audioCodec = SoundStreamCodec.create(SoundStreamCodec.AssetModelProvider(app)),
        sessionRotationEntries = emptyList(), budgetBytes = budget, preconnectRatio = 0.5, drainMs = 200, retryMs = retryMs,
        onFatalError = { errors += it }, playback = speaker,
    ).also { it.initialize(AudioTransportMode.MSAP_OPTIMIZED); managers += it }

    /**
     * Polls every 20 ms. The condition is checked once more after the deadline, so it still counts
     * if it turns true during the last sleep.
     */
    private fun await(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** Cycles per 20 ms frame in the last [samples] played, from zero crossings. */
    private fun playedCyclesPerFrame(samples: Int = 3_200): Double {
        val tail = played.toList().takeLast(samples)
        // Each cycle has two sign changes, and 320 samples is one 20 ms frame at 16 kHz. For
        // example, 3_200 samples of 440 Hz hold 88 cycles, which is 176 crossings over 10 frames,
        // or 8.8.
        val crossings = tail.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
        return crossings / 2.0 / (tail.size / 320.0)
    }

    @Test fun aToneCapturedByTheCallerIsPlayedByTheCallee() {
        val caller = end(isInitiator = true)
        val callee = end(isInitiator = false)
        callee.startPlayback()
        caller.startCapture()
        // Waiting for 0.4 s of audio puts the 3_200-sample tail well after playback starts.
        assertTrue(await { played.size >= 6_400 })
        assertEquals(8.8, playedCyclesPerFrame(), 0.5) // 440 Hz is 8.8 cycles a frame
        // A peak above half the input amplitude of 8000 shows the tone itself arrived, not quiet
        // noise with similar crossings.
        assertTrue(played.takeLast(3_200).maxOf { it.toInt() } > 4_000)
        assertNull(errors.poll())
    }

    @Test fun aFailedProbationRollsBackAndTheRetriedRotationCommits() {
        // The tiny budget and 300 ms retry make a rotation, its rollback and the retry all fit
        // inside the await timeouts.
        val caller = end(isInitiator = true, budget = 240, retryMs = 300)
        val callee = end(isInitiator = false, budget = 240, retryMs = 300)
        // the callee's frames on the next lane fail authentication while the caller is on probation
        callee.validationHook.armForTest("rollback", frameCount = 6)
        callee.startCapture()
        caller.startCapture()
        callee.startPlayback()
        // Both ends must roll back. A later rotation must then commit a token above 1 on both,
        // with no transaction left open on either side.
        assertTrue(await { caller.rotator.rollbacks >= 1 && callee.rotator.rollbacks >= 1 })
        assertTrue(await { caller.rotator.newLaneToken > 1 && caller.rotator.transaction == null && callee.rotator.transaction == null })
        assertEquals(caller.rotator.newLaneToken, callee.rotator.newLaneToken)
        // Clearing the list means the tone checked next was played after the commit.
        played.clear()
        assertTrue(await { played.size >= 3_200 })
        assertEquals(8.8, playedCyclesPerFrame(), 0.5)
        assertNull(errors.poll())
    }

    @Test fun runtimeCallManagerReportsActiveOrACodecError() {
        val events = LinkedBlockingQueue<String>()
        fun manager(policy: CodecPolicy) = RuntimeCallManager(app, object : RuntimeCallManager.Listener {
            override fun onActive() { events += "active" }
            override fun onError(message: String, fatal: Boolean) { events += "error:$message" }
        }, callId, policy, null, FlpProxyEngine("172.20.0.10", 443), "fam-1")
        val ok = manager(CodecPolicy())
        ok.startOutgoingCall()
        assertEquals("active", events.poll(10, TimeUnit.SECONDS))
        ok.release()
        // soundstream_9k is not a known codec, so call setup reports an error instead of going
        // active.
        manager(CodecPolicy(audioCodec = "soundstream_9k")).handleIncomingCall()
        val error = events.poll(10, TimeUnit.SECONDS)!!
        assertTrue(error, error.startsWith("error:MSAP codec setup failed") && error.contains("unknown_soundstream_codec"))
    }

    @Test fun codecSelectorChoicesAndRefusals() {
        val modern = DeviceProfile("Google", "Pixel", 35, nnapiAvailable = false)
        // The factory checks that the name was normalised: "SoundStream_1.5k" reaches it as
        // "soundstream_1_5k".
        val factory = { name: String, frameMs: Int -> OpusCodec(frameSizeMs = frameMs).also { assertEquals("soundstream_1_5k", name) } }
        CodecSelector.select(modern, CodecPolicy(audioCodec = "SoundStream_1.5k"), factory)
        assertEquals(8, CodecSelector.select(modern, CodecPolicy(audioCodec = "opus_8k")).bitrateKbps)
        // A 60 ms frame request is not kept as is; pcm comes back with 40 ms.
        assertEquals(40, CodecSelector.select(modern, CodecPolicy(audioCodec = "pcm", audioFrameMs = 60)).frameSizeMs)
        fun refusal(profile: DeviceProfile, policy: CodecPolicy, f: ((String, Int) -> AudioCodec)? = factory) =
            runCatching { CodecSelector.select(profile, policy, f) }.exceptionOrNull()?.message.orEmpty()
        assertTrue(refusal(modern, CodecPolicy(audioCodec = "soundstream_9k")).contains("unknown_soundstream_codec"))
        // The default policy is refused on SDK 28 and on this model, both for the same
        // soundstream_blocked reason.
        assertTrue(refusal(modern.copy(sdkInt = 28), CodecPolicy()).contains("soundstream_blocked"))
        assertTrue(refusal(modern.copy(model = "Redmi Note 11"), CodecPolicy()).contains("soundstream_blocked"))
        // With no factory, the default policy cannot be served.
        assertTrue(refusal(modern, CodecPolicy(), null).contains("soundstream_factory_unavailable"))
    }
}
