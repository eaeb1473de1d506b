/*
 * Classifies received rotation ids as PROCESS, DUPLICATE or STALE. It compares each id, as an
 * unsigned 8-bit serial number, with the last applied id and with a FIFO window of the 32 most
 * recently applied ids. classify only reads state, while markApplied records an id, so markApplied
 * must be called after acting on a PROCESS result for later checks to see it.
 */
package com.platform.runtime.audio

import java.util.ArrayDeque

class MsapControlDeduper(
    private val windowSize: Int = ROTATION_DEDUPE_WINDOW,
) {
    private var currentAppliedRotationId: Int? = null
    private val appliedWindow = ArrayDeque<Int>(windowSize)
    private val appliedSet = LinkedHashSet<Int>(windowSize)

    init {
        require(windowSize == ROTATION_DEDUPE_WINDOW) {
            "windowSize must be exactly $ROTATION_DEDUPE_WINDOW"
        }
    }

    fun classify(receivedRotationId: Byte): RotationDecision {
        val received = receivedRotationId.toUnsignedInt()

        if (appliedSet.contains(received)) {
            return RotationDecision.DUPLICATE
        }

        val current = currentAppliedRotationId

        if (current == null) {
            return RotationDecision.PROCESS
        }

        if (received == current) {
            return RotationDecision.DUPLICATE
        }

        // Example: current 250 and received 3 give (3 - 250 + 256) % 256 = 9, so PROCESS. Received
        // 200 gives 206, so STALE.
        val forwardDistance = (received - current + SERIAL_MODULUS) % SERIAL_MODULUS

        return if (forwardDistance in 1 until HALF_RANGE) {
            RotationDecision.PROCESS
        } else {
            RotationDecision.STALE
        }
    }

    fun markApplied(rotationId: Byte) {
        val value = rotationId.toUnsignedInt()

        currentAppliedRotationId = value

        if (appliedSet.add(value)) {
            appliedWindow.addLast(value)

            // Evicts the oldest id once more than windowSize are held.
            if (appliedWindow.size > windowSize) {
                val evicted = appliedWindow.removeFirst()
                appliedSet.remove(evicted)
            }
        }
    }

    internal fun currentAppliedRotationIdForTest(): Byte? =
        currentAppliedRotationId?.toByte()

    internal fun appliedWindowForTest(): List<Byte> =
        appliedWindow.map { it.toByte() }

    private fun Byte.toUnsignedInt(): Int =
        toInt() and 0xFF

    companion object {
        const val ROTATION_DEDUPE_WINDOW = 32
        private const val SERIAL_MODULUS = 256
        private const val HALF_RANGE = 128
    }
}
