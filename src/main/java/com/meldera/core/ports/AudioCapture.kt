/*
 * Port that starts audio capture at a sample rate, handing frames to a consumer.
 */
package com.meldera.core.ports

interface AudioCapture {

    fun start(sampleRateHz: Int, consumer: AudioFrameConsumer)

    fun stop()
}
