/*
 * Playback port: start at a sample rate, write 16-bit PCM slices, then stop.
 */
package com.meldera.core.ports

interface AudioPlayback {
    fun start(sampleRateHz: Int)
    fun write(pcm: ShortArray, offset: Int, len: Int)
    fun stop()
}
