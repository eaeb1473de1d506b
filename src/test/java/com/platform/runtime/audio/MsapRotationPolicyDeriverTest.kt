package com.platform.runtime.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MsapRotationPolicyDeriverTest {
    private val ranges = MsapRotationPolicy(
        budgetBytesRange = 10_000..20_000,
        preconnectRatioRange = 5..120,
        drainMsRange = 1_000..5_000,
        retryMsRange = 9_000..9_000,
    )

    @Test fun bothPeersDeriveTheSameValuesWithinTheRanges() {
        // Derivation is deterministic in its inputs, so both peers reach equal values without
        // exchanging them.
        val a = MsapRotationPolicyDeriver.derive("call-1", "fam-1", 7, ranges)!!
        assertEquals(a, MsapRotationPolicyDeriver.derive("call-1", "fam-1", 7, ranges))
        assertTrue(a.budgetBytes in 10_000..20_000)
        // The integer range 5..120 must still yield a ratio within 0.10..0.99.
        assertTrue(a.preconnectRatio in 0.10..0.99)
        assertTrue(a.drainMs in 1_000..5_000)
        // A single-value range gives exactly that value.
        assertEquals(9_000, a.retryMs)
        // Other call ids must move at least one value.
        val others = (1..5).map { MsapRotationPolicyDeriver.derive("call-$it-x", "fam-1", 7, ranges) }
        assertTrue(others.any { it != a })
        assertNotEquals(
            MsapRotationPolicyDeriver.computeHash(a, "pool", 2),
            MsapRotationPolicyDeriver.computeHash(null, "pool", 2),
        )
    }

    @Test fun disabledPolicyDerivesNothing() {
        // An empty profile or wireBudgetVersion 0 turns derivation off.
        assertNull(MsapRotationPolicyDeriver.derive("c", "f", 1, MsapRotationPolicy(profile = "")))
        assertNull(MsapRotationPolicyDeriver.derive("c", "f", 1, MsapRotationPolicy(wireBudgetVersion = 0)))
    }
}
