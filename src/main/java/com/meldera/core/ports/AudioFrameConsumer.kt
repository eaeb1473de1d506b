/*
 * Callback that receives 16-bit PCM samples as the slice of the array given by offset and length.
 */
package com.meldera.core.ports

fun interface AudioFrameConsumer {
    fun onFrame(pcm: ShortArray, offset: Int, len: Int)
}
