/*
 * Runs one call's audio transport on a single worker thread: every public method only queues work
 * on that executor, so all mutable fields are touched from that thread alone. Starting a call
 * records the role, builds and initializes one AudioTransportManager (choosing codec, master key
 * and rotation policy), then starts capture and playback unless muted or paused and reports
 * onActive. Mute and pause requests are remembered even before media starts, so the later start
 * honours them. Hangup and release tear the manager down and reset per-call state; release also
 * shuts the executor down, after which the executor rejects further tasks.
 */
package com.platform.runtime.call

import android.content.Context
import android.os.Build
import android.util.Log
import com.platform.runtime.audio.AudioCodec
import com.platform.runtime.audio.AudioTransportManager
import com.platform.runtime.audio.AudioTransportMode
import com.platform.runtime.audio.CodecPolicy
import com.platform.runtime.audio.CodecSelector
import com.platform.runtime.audio.MsapRotationPolicyDeriver
import com.platform.runtime.audio.SoundStreamCodec
import com.platform.runtime.flp.FlpProxyEngine
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RuntimeCallManager(
    private val appContext: Context,
    private val listener: Listener,
    private val callId: String = "",
    private val codecPolicy: CodecPolicy = CodecPolicy(),
    private val callMasterKey: ByteArray? = null,
    private val flpProxyEngine: FlpProxyEngine? = null,
    private val familyId: String = ""
) {
    /**
     * The fatal flag is true on every onError call made by this class, including errors forwarded
     * from the transport's onFatalError callback.
     */
    interface Listener {
        fun onActive()
        fun onError(message: String, fatal: Boolean)
    }

    private enum class CallRole {
        OUTGOING,
        INCOMING
    }

    /**
     * One thread means start, mute, pause and stop tasks run strictly in submission order and
     * never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set only by the first start after a reset; a later start with the other role keeps the first
     * role until stopAudioTransport clears it.
     */
    private var role: CallRole? = null
    private var selectedAudioCodec: AudioCodec? = null
    private var audioTransportManager: AudioTransportManager? = null
    private var mediaStarted: Boolean = false
    /**
     * Describes the most recent failed initialization; each new attempt resets it before trying,
     * so start reports the current failure.
     */
    private var lastTransportInitErrorMessage: String = "MSAP transport initialization failed"
    private var microphoneMuted: Boolean = false
    private var remoteAudioPaused: Boolean = false

    fun startOutgoingCall() {
        start(CallRole.OUTGOING)
    }

    fun handleIncomingCall() {
        start(CallRole.INCOMING)
    }

    fun hangup() {
        executor.execute {
            stopAudioTransport()
        }
    }

    fun setLocalMicrophoneMuted(muted: Boolean) {
        executor.execute {
            // A repeated request with the same value is ignored, so capture is not stopped or
            // restarted twice.
            if (microphoneMuted == muted) return@execute
            microphoneMuted = muted
            if (muted) {
                audioTransportManager?.stopCapture()
                Log.i(TAG, "MSAP local microphone muted")
            } else {
                // Before media has started, unmuting only clears the flag; startMediaIfNeeded then
                // starts capture because microphoneMuted is false.
                if (mediaStarted) {
                    runCatching { audioTransportManager?.startCapture() }
                        .onFailure {
                            Log.e(TAG, "MSAP local microphone resume failed", it)
                            listener.onError(
                                "MSAP microphone resume failed: ${it.message.orEmpty()}",
                                true
                            )
                        }
                    Log.i(TAG, "MSAP local microphone unmuted")
                }
            }
        }
    }

    fun pauseRemoteAudio() {
        executor.execute {
            if (remoteAudioPaused) return@execute
            remoteAudioPaused = true
            audioTransportManager?.stopPlayback()
            Log.i(TAG, "MSAP remote audio paused")
        }
    }

    fun resumeRemoteAudio() {
        executor.execute {
            // Resuming when not paused does nothing, matching the guard in pauseRemoteAudio.
            if (!remoteAudioPaused) return@execute
            remoteAudioPaused = false
            // Without started media only the flag changes, and startMediaIfNeeded will start
            // playback later.
            if (mediaStarted) {
                runCatching { audioTransportManager?.startPlayback() }
                    .onFailure {
                        Log.e(TAG, "MSAP remote audio resume failed", it)
                        listener.onError(
                            "MSAP playback resume failed: ${it.message.orEmpty()}",
                            true
                        )
                    }
            }
            Log.i(TAG, "MSAP remote audio resumed")
        }
    }

    fun release() {
        executor.execute {
            stopAudioTransport()
        }
        // The queued stop still runs; the worker thread then ends.
        executor.shutdown()
    }

    private fun start(callRole: CallRole) {
        executor.execute {
            if (role == null) {
                role = callRole
            }
            // On failure no media is started and the stored message explains the cause to the
            // listener.
            if (!initializeAudioTransport()) {
                listener.onError(lastTransportInitErrorMessage, true)
                return@execute
            }
            startMediaIfNeeded()
        }
    }

    private fun initializeAudioTransport(): Boolean {
        // A manager that already exists is reused, so a second start only reaches
        // startMediaIfNeeded, which just reports onActive again.
        if (audioTransportManager != null) {
            return true
        }
        lastTransportInitErrorMessage = "MSAP transport initialization failed"
        return try {
            val callRole = role
            if (callRole == null) {
                Log.e(TAG, "MSAP init failed: call role unavailable")
                lastTransportInitErrorMessage = "MSAP transport initialization failed: call_role_unavailable"
                false
            } else {
                // When no key is supplied, the key is the 32-byte SHA-256 digest of a fixed prefix
                // joined with callId, so both ends with the same callId derive the same bytes.
                val callMasterKey = callMasterKey ?: MessageDigest.getInstance("SHA-256")
                    .digest("T-274-msap-fallback:$callId".toByteArray(Charsets.UTF_8))
                if (this.callMasterKey == null) {
                    Log.w(TAG, "callMasterKey missing; using deterministic callId fallback key")
                }
                // The codec is cached before the manager is built and the catch blocks leave it
                // set, so a retried start after a failed initialize reuses the same codec.
                val audioCodec = selectedAudioCodec ?: resolveAudioCodec().also { selectedAudioCodec = it }
                val derivedPolicy = MsapRotationPolicyDeriver.derive(
                    callId = callId,
                    familyId = familyId,
                    policyEpoch = codecPolicy.policyEpoch,
                    ranges = codecPolicy.rotationPolicy
                )
                // If derive returns null, the budget falls back to the session budget from the
                // policy while preconnect ratio, drain and retry are passed as null.
                val policyBudgetBytes = derivedPolicy?.budgetBytes ?: codecPolicy.sessionBudgetBytes
                val policyPreconnectRatio = derivedPolicy?.preconnectRatio
                val policyDrainMs = derivedPolicy?.drainMs
                val policyRetryMs = derivedPolicy?.retryMs
                val manager = AudioTransportManager(
                    context = appContext,
                    codecPolicy = codecPolicy,
                    callMasterKey = callMasterKey,
                    callId = callId,
                    isInitiator = callRole == CallRole.OUTGOING,
                    flpProxyEngine = flpProxyEngine,
                    audioCodec = audioCodec,
                    sessionRotationEntries = codecPolicy.sessionRotationEntries,
                    budgetBytes = policyBudgetBytes,
                    preconnectRatio = policyPreconnectRatio,
                    drainMs = policyDrainMs,
                    retryMs = policyRetryMs,
                    onFatalError = { message -> listener.onError(message, true) }
                )
                // Held before initialize, so a failed initialize is released by the catch below.
                audioTransportManager = manager
                manager.initialize(AudioTransportMode.MSAP_OPTIMIZED)
                Log.i(TAG, "MSAP audio transport initialized role=$callRole")
                true
            }
        } catch (error: IllegalArgumentException) {
            // Only IllegalArgumentException gets the codec wording; the codec_mismatch
            // IllegalStateException from resolveAudioCodec lands in the generic branch below.
            lastTransportInitErrorMessage = "MSAP codec setup failed: ${error.message.orEmpty()}"
            Log.e(TAG, "Failed to initialize MSAP audio transport", error)
            audioTransportManager?.release()
            audioTransportManager = null
            false
        } catch (error: Exception) {
            lastTransportInitErrorMessage = "MSAP transport initialization failed: ${error.message.orEmpty()}"
            Log.e(TAG, "Failed to initialize MSAP audio transport", error)
            audioTransportManager?.release()
            audioTransportManager = null
            false
        }
    }

    private fun startMediaIfNeeded() {
        if (mediaStarted) {
            listener.onActive()
            return
        }
        // If startCapture or startPlayback throws, mediaStarted stays false, so a later start
        // tries both again.
        try {
            if (!microphoneMuted) {
                audioTransportManager?.startCapture()
            }
            if (!remoteAudioPaused) {
                audioTransportManager?.startPlayback()
            }
            mediaStarted = true
            Log.i(TAG, "MSAP media loops started")
            listener.onActive()
        } catch (error: Exception) {
            Log.e(TAG, "Failed to start MSAP media loops", error)
            listener.onError("MSAP media start failed: ${error.message.orEmpty()}", true)
        }
    }

    /**
     * Capture and playback are stopped before release, and all flags are reset so the next call
     * starts unmuted with playback enabled and a fresh codec and role.
     */
    private fun stopAudioTransport() {
        audioTransportManager?.stopCapture()
        audioTransportManager?.stopPlayback()
        audioTransportManager?.release()
        audioTransportManager = null
        selectedAudioCodec = null
        role = null
        mediaStarted = false
        microphoneMuted = false
        remoteAudioPaused = false
    }

    private fun resolveAudioCodec(): AudioCodec {
        val deviceProfile = CodecSelector.currentDeviceProfile(
            nnapiAvailable = isNnapiLikelyAvailable()
        )
        val audioCodec = CodecSelector.select(
            profile = deviceProfile,
            policy = codecPolicy
        ) { codecName, frameSizeMs ->
            buildSoundStreamCodec(codecName, frameSizeMs)
        }
        val requested = CodecSelector.normalizePolicyCodecName(codecPolicy.audioCodec)
        // For example a requested soundstream_ name that the selector replaces with any other
        // codec aborts initialization, while a request without that prefix accepts whatever was
        // selected.
        if (requested.startsWith("soundstream_") && audioCodec.name != requested) {
            throw IllegalStateException("reason=codec_mismatch requested=$requested selected=${audioCodec.name}")
        }
        Log.i(
            TAG,
            "Audio codec selected requested=$requested selected=${audioCodec.name} frameMs=${audioCodec.frameSizeMs} sampleRate=${audioCodec.sampleRate}"
        )
        return audioCodec
    }

    private fun buildSoundStreamCodec(codecName: String, frameSizeMs: Int): AudioCodec {
        // NNAPI is never used when building this codec; the isNnapiLikelyAvailable result only
        // feeds the device profile passed to CodecSelector.
        val useNnapi = false
        val useXnnpack = codecPolicy.xnnpackEnabled
        Log.i(
            TAG,
            "SoundStream codec init codec=$codecName frameMs=$frameSizeMs useNnapi=$useNnapi xnnpackEnabled=$useXnnpack"
        )
        return SoundStreamCodec.create(
            SoundStreamCodec.AssetModelProvider(appContext),
            useNnapi,
            2,
            codecName,
            frameSizeMs,
            xnnpackEnabled = useXnnpack
        )
    }

    private fun isNnapiLikelyAvailable(): Boolean {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val hardware = Build.HARDWARE.orEmpty().trim()
        val board = Build.BOARD.orEmpty().trim()
        // Hardware and board are joined and lowercased so the platform check below is a
        // case-insensitive substring match across both fields.
        val platformHint = listOf(hardware, board).joinToString(" ").lowercase(Locale.ROOT)
        val isCubotKingKong7 = manufacturer.equals("CUBOT", ignoreCase = true) &&
            model.equals("KINGKONG 7", ignoreCase = true)
        val isLikelyMt6771 = platformHint.contains("mt6771")
        // Either match, the exact manufacturer and model pair or the platform hint, reports NNAPI
        // as unavailable; every other device reports it as available.
        if (isCubotKingKong7 || isLikelyMt6771) {
            Log.i(
                TAG,
                "Disabling NNAPI for SoundStream on manufacturer=$manufacturer model=$model platform=$platformHint"
            )
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "RuntimeCallManager"
    }
}
