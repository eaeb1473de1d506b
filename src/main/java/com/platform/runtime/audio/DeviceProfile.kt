/*
 * Holds device facts; CodecSelector reads only model and sdkInt when deciding whether SoundStream
 * is blocked.
 */
package com.platform.runtime.audio

data class DeviceProfile(
    val manufacturer: String,
    val model: String,
    val sdkInt: Int,
    val nnapiAvailable: Boolean
)
