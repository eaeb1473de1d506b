/*
 * Holds a media header's key phase byte and its seqLow value.
 */
package com.platform.runtime.audio

data class MediaHeader(
    val keyPhase: Byte,
    val seqLow: Int,
)
