/*
 * Plays mono 16-bit PCM through a streaming AudioTrack set up for voice communication. start
 * replaces any earlier track, write feeds samples to the current one, and stop tears it down. A
 * write with no started track does nothing.
 */
package com.meldera.android.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.meldera.core.ports.AudioPlayback

class AndroidAudioPlayback : AudioPlayback {
    @Volatile private var audioTrack: AudioTrack? = null

    override fun start(sampleRateHz: Int) {
        // Releasing the earlier track first keeps two starts from leaving two tracks playing.
        stop()
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        require(minBuffer > 0) { "AudioTrack minBufferSize unavailable for $sampleRateHz Hz" }
        // The buffer is at least sampleRateHz / 5 bytes: at 16000 Hz that is 3200 bytes, 100 ms of
        // 16-bit mono, if the platform minimum is smaller.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRateHz)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBuffer.coerceAtLeast(sampleRateHz / 5))
            .build()
        track.play()
        audioTrack = track
    }

    override fun write(pcm: ShortArray, offset: Int, len: Int) {
        // WRITE_BLOCKING holds the caller until the samples fit, pacing it to playback.
        audioTrack?.write(pcm, offset, len, AudioTrack.WRITE_BLOCKING)
    }

    override fun stop() {
        audioTrack?.run {
            // If any step throws, the later steps are skipped, but the field is still cleared.
            runCatching {
                pause()
                flush()
                stop()
                release()
            }
        }
        audioTrack = null
    }
}
