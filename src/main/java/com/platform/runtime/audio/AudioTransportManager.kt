package com.platform.runtime.audio

import android.content.Context
import com.meldera.android.audio.AndroidAudioCapture
import com.meldera.android.audio.AndroidAudioPlayback
import com.meldera.core.ports.AudioCapture
import com.meldera.core.ports.AudioPlayback
import com.platform.runtime.flp.FlpProxyEngine
import com.platform.runtime.telecom.HotlineTelecom
import java.util.concurrent.Executors

/**
 * The media of one MSAP call: microphone frames of exactly 20 ms are encoded, protected and sent
 * on the relay lane; frames from the lane are dispatched, decoded and played. Lanes, keys and their
 * rotation are the [MsapSessionRotator]'s.
 */
class AudioTransportManager(
    private val context: Context,
    private val codecPolicy: CodecPolicy,
    private val callMasterKey: ByteArray,
    private val callId: String,
    private val isInitiator: Boolean,
    private val flpProxyEngine: FlpProxyEngine?,
    private val audioCodec: AudioCodec,
    private val sessionRotationEntries: List<String>,
    private val budgetBytes: Int,
    private val preconnectRatio: Double?,
    private val drainMs: Int?,
    private val retryMs: Int?,
    private val onFatalError: (String) -> Unit,
    private val capture: AudioCapture = AndroidAudioCapture(),
    private val playback: AudioPlayback = AndroidAudioPlayback(),
) {
    private val frameSamples = audioCodec.sampleRate * audioCodec.frameSizeMs / 1000
    private val registry = InMemoryMsapContextRegistry(if (isInitiator) MsapCallRole.CALLER else MsapCallRole.CALLEE)
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val probation = MsapProbationManager(registry, scheduler)
    internal val validationHook = MsapProbationAuthFailValidationHook(context.applicationContext, callId)
    internal lateinit var rotator: MsapSessionRotator
        private set
    private val pcm = ShortArray(frameSamples)
    private var pcmFill = 0
    @Volatile private var playing = false
    @Volatile private var released = false

    fun initialize(mode: AudioTransportMode) {
        val engine = flpProxyEngine ?: throw IllegalStateException("no FLP engine for the audio relay")
        val peerEndpoint = MsapRelayEndpointId.forCallRole(callId, isCallInitiator = !isInitiator)
        val rx = MsapRxPipeline(registry, DefaultMsapUnprotectEngine(), { frame, token -> rotator.decodeControl(frame, token) }, probation)
        validationHook.primeFromSystemProperty()
        rotator = MsapSessionRotator(
            callId = callId,
            isInitiator = isInitiator,
            masterKey = callMasterKey,
            registry = registry,
            probation = probation,
            tx = MsapTxPipeline(registry, DefaultMsapProtectEngine()),
            rx = rx,
            hook = validationHook,
            scheduler = scheduler,
            frameBytes = MsapMediaFrameV2.totalFrameBytesForCodecName(audioCodec.name),
            budgetBytes = budgetBytes,
            preconnectRatio = preconnectRatio ?: DEFAULT_PRECONNECT_RATIO,
            drainMs = (drainMs ?: DEFAULT_DRAIN_MS).toLong(),
            retryMs = (retryMs ?: DEFAULT_RETRY_MS).toLong(),
            openLane = { token -> engine.openRelayStream(callId, peerEndpoint, token) },
            onMedia = ::play,
            onFatalError = { message -> if (!released) onFatalError(message) },
        )
        rotator.start()
    }

    fun startCapture() {
        capture.start(audioCodec.sampleRate) { samples, offset, len -> onCaptured(samples, offset, len) }
        HotlineTelecom.msapAudioActive = true
    }

    fun stopCapture() = capture.stop()

    fun startPlayback() {
        playback.start(audioCodec.sampleRate)
        playing = true
        HotlineTelecom.msapAudioActive = true
    }

    fun stopPlayback() {
        playing = false
        playback.stop()
    }

    fun release() {
        released = true
        capture.stop()
        playback.stop()
        if (::rotator.isInitialized) rotator.release()
        scheduler.shutdownNow()
        audioCodec.close()
        HotlineTelecom.msapAudioActive = false
    }

    /** Reads may be short: whole frames of [frameSamples] are cut from them. */
    private fun onCaptured(samples: ShortArray, offset: Int, len: Int) {
        var index = offset
        while (index < offset + len) {
            val n = minOf(frameSamples - pcmFill, offset + len - index)
            samples.copyInto(pcm, pcmFill, index, index + n)
            pcmFill += n
            index += n
            if (pcmFill == frameSamples) {
                pcmFill = 0
                runCatching { rotator.sendMedia(audioCodec.encode(pcm)) }
                    .onFailure { if (!released) onFatalError("MSAP capture failed: ${it.message}") }
            }
        }
    }

    private fun play(encoded: ByteArray) {
        if (!playing) return
        val decoded = runCatching { audioCodec.decode(encoded) }.getOrNull() ?: return
        playback.write(decoded, 0, decoded.size)
    }

    private companion object {
        const val DEFAULT_PRECONNECT_RATIO = 0.8
        const val DEFAULT_DRAIN_MS = 3_000
        const val DEFAULT_RETRY_MS = 15_000
    }
}
