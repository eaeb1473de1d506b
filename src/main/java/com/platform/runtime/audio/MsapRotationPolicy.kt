/*
 * Holds rotation tuning values as ranges; with the defaults, each range contains exactly one
 * value.
 */
package com.platform.runtime.audio

data class MsapRotationPolicy(
    val profile: String = "default",
    val wireBudgetVersion: Int = 2,
    val budgetBytesRange: IntRange = 14_000..14_000,
    val preconnectRatioRange: IntRange = 80..80,
    val drainMsRange: IntRange = 3_000..3_000,
    val retryMsRange: IntRange = 15_000..15_000,
) {
    /**
     * Both a non-blank profile and a positive wire budget version are required.
     */
    val enabled: Boolean
        get() = profile.isNotBlank() && wireBudgetVersion > 0
}
