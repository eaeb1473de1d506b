/*
 * Keeps the 32-bit packet index, which is roc shifted left 4 bits plus the 4-bit seqLow carried in
 * the header. The sender consumes one index per call and advances the context. The receiver first
 * estimates an index from seqLow without changing any state, and only postAuthUpdate records it.
 */
package com.platform.runtime.audio

object MsapPacketIndex {
    const val SEQ_LOW_MASK = 0x0F
    const val MAX_ROC = (1 shl 28) - 1

    private const val WRAP_THRESHOLD = 8

    /**
     * Example: roc 3 and nextSeqLow 15 return 63, then roc becomes 4 and nextSeqLow 0, so the next
     * call returns 64.
     */
    fun senderCurrentIndex(ctx: MsapCryptoContext): Long {
        val seqLow = ctx.nextSeqLow and SEQ_LOW_MASK
        val packetIndex = (ctx.roc.toLong() shl 4) or seqLow.toLong()

        if (seqLow == SEQ_LOW_MASK) {
            ctx.roc = incrementRoc(ctx.roc)
        }
        ctx.nextSeqLow = (seqLow + 1) and SEQ_LOW_MASK
        return packetIndex
    }

    fun receiverEstimate(ctx: MsapCryptoContext, seqLow: Int): Long {
        require(seqLow in 0..SEQ_LOW_MASK) { "seqLow must be in [0, 15]" }
        val roc = estimateRoc(ctx, seqLow)
        return (roc.toLong() shl 4) or seqLow.toLong()
    }

    fun postAuthUpdate(ctx: MsapCryptoContext, packetIndex: Long, seqLow: Int) {
        require(seqLow in 0..SEQ_LOW_MASK) { "seqLow must be in [0, 15]" }
        require(packetIndex in 0..0xFFFF_FFFFL) { "packetIndex must be in unsigned 32-bit range" }

        val roc = (packetIndex ushr 4).toInt()
        val incomingHigh = highestSeenIndex(ctx)
        // Stored roc and s_l only move forward, but every index, including an older one, is still
        // passed to replayWindow.markSeen.
        if (ctx.s_l == -1 || packetIndex > incomingHigh) {
            ctx.s_l = seqLow
            ctx.roc = roc
        }
        ctx.replayWindow.markSeen(packetIndex)
    }

    internal fun packetIndexToLittleEndian(packetIndex: Long): ByteArray {
        require(packetIndex in 0..0xFFFF_FFFFL) { "packetIndex must be in unsigned 32-bit range" }
        return byteArrayOf(
            (packetIndex and 0xff).toByte(),
            ((packetIndex ushr 8) and 0xff).toByte(),
            ((packetIndex ushr 16) and 0xff).toByte(),
            ((packetIndex ushr 24) and 0xff).toByte(),
        )
    }

    /**
     * Examples: with s_l 15 and seqLow 0 the packet is the expected successor, so roc+1 is used.
     * With s_l 14 and seqLow 2 the gap of 12 exceeds 8 and is read as a wrap. With s_l 5 and
     * seqLow 3 the gap of 2 keeps the current roc.
     */
    private fun estimateRoc(ctx: MsapCryptoContext, seqLow: Int): Int {
        if (ctx.s_l == -1) {
            return ctx.roc
        }
        val expected = (ctx.s_l + 1) and SEQ_LOW_MASK
        if (seqLow == expected) {
            return if (expected == 0) incrementRoc(ctx.roc) else ctx.roc
        }
        if (seqLow > ctx.s_l) {
            return ctx.roc
        }
        if (seqLow < ctx.s_l && (ctx.s_l - seqLow) > WRAP_THRESHOLD) {
            return incrementRoc(ctx.roc)
        }
        return ctx.roc
    }

    private fun highestSeenIndex(ctx: MsapCryptoContext): Long {
        if (ctx.s_l < 0) {
            return -1L
        }
        return (ctx.roc.toLong() shl 4) or ctx.s_l.toLong()
    }

    private fun incrementRoc(roc: Int): Int {
        // Stopping at MAX_ROC keeps roc shl 4 plus 15 within 0xFFFFFFFF, the range
        // packetIndexToLittleEndian accepts.
        require(roc < MAX_ROC) { "ROC exhausted" }
        return roc + 1
    }
}
