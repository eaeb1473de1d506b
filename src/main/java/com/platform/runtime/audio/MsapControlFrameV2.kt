package com.platform.runtime.audio

/** A decoded v2 control frame. */
data class MsapControlFrameV2(
    val ctrlType: MsapControlType,
    val rotationId: Byte,
    val toToken: Byte,
)
