package com.platform.runtime.audio

/**
 * Codec and MSAP session settings of a call. The defaults are those the code names: SoundStream
 * 3 kbps with an Opus 6 kbps fallback, 20 ms frames and the default rotation policy.
 */
data class CodecPolicy(
    val audioCodec: String = "soundstream_3k",
    val fallbackCodec: String = "opus_6k",
    val audioFrameMs: Int = 20,
    val xnnpackEnabled: Boolean = false,
    val policyEpoch: Long = 0L,
    val rotationPolicy: MsapRotationPolicy = MsapRotationPolicy(),
    val sessionBudgetBytes: Int = rotationPolicy.budgetBytesRange.first,
    val sessionRotationEntries: List<String> = emptyList(),
)
