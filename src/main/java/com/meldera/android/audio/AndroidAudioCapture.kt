package com.meldera.android.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.meldera.core.ports.AudioCapture
import com.meldera.core.ports.AudioFrameConsumer

class AndroidAudioCapture : AudioCapture {
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var readerThread: Thread? = null

    override fun start(sampleRateHz: Int, consumer: AudioFrameConsumer) {
        // Any previous recorder and reader thread are torn down first, so calling start twice
        // never leaves two threads reading.
        stop()

        val minBuffer = AudioRecord.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        require(minBuffer > 0) { "AudioRecord minBufferSize unavailable for $sampleRateHz Hz" }

        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuffer.coerceAtLeast(sampleRateHz / 5)
        )
        audioRecord = recorder
        recorder.startRecording()

        // Reads at most 320 samples per call, which is 20 ms of mono audio at 16000 Hz.
        val buffer = ShortArray(320)
        readerThread = Thread({
            while (!Thread.currentThread().isInterrupted) {
                val read = recorder.read(buffer, 0, buffer.size)
                // An error code does not clear by reading again (a lost device, a dead recorder).
                if (read < 0) break
                if (read > 0) {
                    // A copy is handed on because the same buffer is overwritten by the next read.
                    consumer.onFrame(buffer.copyOf(), 0, read)
                }
            }
        }, "MeldeRaAudioCapture").also { it.start() }
    }

    override fun stop() {
        val reader = readerThread
        reader?.interrupt()
        readerThread = null
        audioRecord?.run {
            runCatching {
                stop()
                // The recorder's stop ends a blocked read; its last frame is handed on before
                // release, and none after stop returns. The wait is bounded, so a consumer stuck
                // on a stalled network write cannot hold stop forever.
                if (reader !== Thread.currentThread()) reader?.join(1_000)
                release()
            }
        }
        audioRecord = null
    }
}
