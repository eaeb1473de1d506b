/*
 * Reads fields from the first byte of a packet. Bit 7 chooses CONTROL when set and MEDIA when
 * clear, bit 6 is the key phase, bits 4-5 are reserved, and the low nibble is seqLow for media or
 * the control type.
 */
package com.platform.runtime.audio

object MsapPacketClassifier {
    private const val PACKET_CLASS_MASK = 0x80
    private const val KEY_PHASE_SHIFT = 6
    private const val KEY_PHASE_MASK = 0x1
    private const val RESERVED_BITS_SHIFT = 4
    private const val RESERVED_BITS_MASK = 0x3
    private const val LOW_NIBBLE_MASK = 0xF

    fun classify(byte0: Byte): PacketClass {
        return if ((byte0.toInt() and PACKET_CLASS_MASK) != 0) {
            PacketClass.CONTROL
        } else {
            PacketClass.MEDIA
        }
    }

    fun extractKeyPhase(byte0: Byte): Int {
        // Negative bytes sign-extend in toInt, but the mask keeps only bit 6: 0xC3 yields 1.
        return ((byte0.toInt() ushr KEY_PHASE_SHIFT) and KEY_PHASE_MASK)
    }

    fun extractSeqLow(byte0: Byte): Int {
        return byte0.toInt() and LOW_NIBBLE_MASK
    }

    fun extractCtrlType(byte0: Byte): Byte {
        return (byte0.toInt() and LOW_NIBBLE_MASK).toByte()
    }

    fun reservedBits(byte0: Byte): Int {
        return (byte0.toInt() ushr RESERVED_BITS_SHIFT) and RESERVED_BITS_MASK
    }
}
