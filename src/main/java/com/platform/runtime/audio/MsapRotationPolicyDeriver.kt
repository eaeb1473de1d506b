package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlin.text.Charsets

// ---------------------------------------------------------------------------
// Deterministic policy derivation
// ---------------------------------------------------------------------------

/**
 * Deterministically derives effective rotation-policy values from a [MsapRotationPolicy]
 * by sampling each range using a hash seeded by `callId:familyId:policyEpoch`.
 *
 * Derivation algorithm:
 * 1. Seed = SHA-256 of `"$callId:$familyId:$policyEpoch"`.
 * 2. For each field pair (min, max), take the next 4 bytes as an unsigned 32-bit int,
 *    mod (max - min + 1), then add min — giving a value in [min, max] inclusive.
 *    A degenerate range (min >= max) yields min without consuming bytes.
 *
 * This is pure / stateless.
 */
object MsapRotationPolicyDeriver {

    /**
     * Derive an [EffectiveMsapRotationPolicy] from [ranges] for the given call parameters.
     * Returns null if [ranges.enabled] is false.
     */
    fun derive(
        callId: String,
        familyId: String,
        policyEpoch: Long,
        ranges: MsapRotationPolicy,
    ): EffectiveMsapRotationPolicy? {
        // A disabled policy yields no effective values at all, so callers must treat null as
        // "rotation off" rather than defaults.
        if (!ranges.enabled) return null

        // Any change to this seed format changes every derived value, so peers deriving from the
        // same inputs must agree on it byte for byte.
        val seed = "$callId:$familyId:$policyEpoch"
        val digest = MessageDigest.getInstance("SHA-256").also {
            it.update(seed.toByteArray(Charsets.UTF_8))
        }.digest()
        // The 32-byte digest holds eight 4-byte draws; four fields never exhaust it, and
        // degenerate ranges consume none.
        val buf = ByteBuffer.wrap(digest)

        // The default argument is never read; a degenerate range returns fieldMin, not the
        // default.
        fun sampleInt(fieldMin: Int, fieldMax: Int, default: Int): Int {
            // If fieldMin >= fieldMax --> degenerate range; return fieldMin
            if (fieldMin >= fieldMax) return fieldMin
            // The range is inclusive, e.g. min 2000, max 4000 gives 2001 possible offsets
            // (0..2000).
            val range = fieldMax - fieldMin + 1
            // Masking reads the 4 bytes as unsigned 0..4294967295, so the remainder is never
            // negative.
            val raw = (buf.int.toLong() and 0xFFFFFFFFL)
            // Modulo over a range that does not divide 2^32 slightly favours lower offsets.
            val offset = (raw % range).toInt()
            return fieldMin + offset
        }

        // Field order fixes which 4 bytes each field draws; reordering these arguments changes
        // every result.
        return EffectiveMsapRotationPolicy(
            budgetBytes    = sampleInt(ranges.budgetBytesRange.first, ranges.budgetBytesRange.last, 14000)
                                .coerceIn(ranges.budgetBytesRange.first, ranges.budgetBytesRange.last),
            preconnectRatio = sampleInt(ranges.preconnectRatioRange.first, ranges.preconnectRatioRange.last, 80)
                                .coerceIn(10, 99).let { it / 100.0 },
            drainMs        = sampleInt(ranges.drainMsRange.first, ranges.drainMsRange.last, 3000)
                                .coerceIn(ranges.drainMsRange.first, ranges.drainMsRange.last),
            retryMs        = sampleInt(ranges.retryMsRange.first, ranges.retryMsRange.last, 15000)
                                .coerceIn(ranges.retryMsRange.first, ranges.retryMsRange.last),
        )
    }

    // -----------------------------------------------------------------------
    // Effective policy hash
    // -----------------------------------------------------------------------

    /**
     * Compute a stable SHA-256 hex string over the effective runtime policy inputs.
     *
     * The hash covers [effective] (or "null" if absent), [poolHash], and
     * [wireBudgetVersion] using `"effective=$policy|poolHash=$poolHash|wireBudgetVersion=$version"`.
     */
    fun computeHash(
        effective: EffectiveMsapRotationPolicy?,
        poolHash: String,
        wireBudgetVersion: Int,
    ): String {
        val canonical = buildString {
            append("effective=")
            if (effective != null) {
                append(effective.budgetBytes); append(":")
                // The ratio is hashed as a rounded percentage so tiny floating-point differences
                // do not change the hash, e.g. 0.8 becomes 80.
                append((effective.preconnectRatio * 100).roundToInt()); append(":")
                append(effective.drainMs); append(":")
                append(effective.retryMs)
            } else {
                append("null")
            }
            append("|poolHash=").append(poolHash)
            append("|wireBudgetVersion=").append(wireBudgetVersion)
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
        // Each byte is written as two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
