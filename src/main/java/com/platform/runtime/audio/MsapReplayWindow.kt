/*
 * Tracks which packet indices have been seen within a sliding window that ends at the highest
 * index seen, so that duplicates and too-old indices can be rejected. check only classifies an
 * index and records nothing. markSeen must be called separately to update the window; without it,
 * the same index is accepted again. The window is never narrower than MIN_WINDOW_SIZE, whatever
 * the constructor is given.
 */
package com.platform.runtime.audio

import java.util.BitSet
import kotlin.math.max

class MsapReplayWindow(minWindowSize: Int = MIN_WINDOW_SIZE) {
    companion object {
        const val MIN_WINDOW_SIZE: Int = 128
    }

    val windowSize: Int = max(minWindowSize, MIN_WINDOW_SIZE)

    private var highestSeenIndex: Long = -1L
    // Bit n marks that index (highestSeenIndex - n) has been seen.
    private var seenBitmap: BitSet = BitSet(windowSize)

    fun check(packetIndex: Long): ReplayDecision {
        require(packetIndex >= 0) { "packetIndex must be non-negative" }

        // Before the first markSeen, every index is accepted.
        if (highestSeenIndex < 0) return ReplayDecision.ACCEPT

        // Example: with a highest index of 300 and a window of 128, the oldest accepted index is
        // 173, and 172 is too old.
        if (packetIndex < highestSeenIndex - windowSize + 1) {
            return ReplayDecision.REPLAY_TOO_OLD
        }

        // Any index above the highest seen is always accepted.
        if (packetIndex <= highestSeenIndex) {
            val offset = (highestSeenIndex - packetIndex).toInt()
            if (seenBitmap.get(offset)) {
                return ReplayDecision.REPLAY_DUPLICATE
            }
        }

        return ReplayDecision.ACCEPT
    }

    fun markSeen(packetIndex: Long) {
        require(packetIndex >= 0) { "packetIndex must be non-negative" }

        if (highestSeenIndex < 0) {
            highestSeenIndex = packetIndex
            seenBitmap.clear()
            seenBitmap.set(0)
            return
        }

        if (packetIndex > highestSeenIndex) {
            val shift = (packetIndex - highestSeenIndex).toInt()
            if (shift >= windowSize) {
                seenBitmap.clear()
            } else {
                // Offsets are relative to the highest index, so every set bit moves up by the gap
                // and bits pushed past the window are dropped. Example: highest 10 with bit 0 set;
                // marking 13 moves that bit to offset 3.
                val newBitmap = BitSet(windowSize)
                var i = seenBitmap.nextSetBit(0)
                while (i >= 0) {
                    val newPos = i + shift
                    if (newPos < windowSize) {
                        newBitmap.set(newPos)
                    }
                    i = seenBitmap.nextSetBit(i + 1)
                }
                seenBitmap = newBitmap
            }
            highestSeenIndex = packetIndex
            seenBitmap.set(0)
            return
        }

        // Indices older than the window are ignored without error.
        if (packetIndex >= highestSeenIndex - windowSize + 1) {
            val offset = (highestSeenIndex - packetIndex).toInt()
            seenBitmap.set(offset)
        }
    }
}
