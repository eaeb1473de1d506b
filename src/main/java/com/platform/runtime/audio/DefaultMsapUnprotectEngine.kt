/*
 * Checks and opens one protected media packet against a crypto context, returning a payload or a
 * typed error instead of throwing. unprotect first rejects short, non-media, unparsable or
 * wrong-key-phase packets. It then finds the packet index from the context's receiver estimate, or
 * by probing roll-over candidates when s_l is -1. Each index must pass the replay window before
 * verifyAndDescramble checks the 2-byte MAC and descrambles. postAuthUpdate runs only after that,
 * so context state moves only for authenticated packets.
 */
package com.platform.runtime.audio

class DefaultMsapUnprotectEngine : MsapUnprotectEngine {
    override fun unprotect(
        context: MsapCryptoContext,
        protectedPacket: ByteArray
    ): UnprotectResult {
        // Seven bytes is the shortest packet accepted; anything shorter fails before
        // classification or header parsing.
        if (protectedPacket.size < 7) {
            return UnprotectResult.Error(UnprotectError.BAD_FORMAT)
        }
        if (MsapPacketClassifier.classify(protectedPacket[0]) != PacketClass.MEDIA) {
            return UnprotectResult.Error(UnprotectError.BAD_PACKET_TYPE)
        }
        val parsed = MsapMediaFrameV2.parseHeader(protectedPacket)
        val header = when (parsed) {
            is MediaHeaderParseResult.Error -> return UnprotectResult.Error(UnprotectError.BAD_FORMAT)
            is MediaHeaderParseResult.Success -> parsed.header
        }
        if (header.keyPhase != context.keyPhase) {
            return UnprotectResult.Error(UnprotectError.BAD_KEY_PHASE)
        }

        if (context.s_l == -1) {
            return unprotectUnsyncedContext(context, protectedPacket, header.seqLow)
        }

        // Any exception from the estimate is reported as BAD_FORMAT rather than propagated.
        val receiverEstimate = runCatching {
            MsapPacketIndex.receiverEstimate(context, header.seqLow)
        }
        if (receiverEstimate.isFailure) {
            return UnprotectResult.Error(UnprotectError.BAD_FORMAT)
        }
        val packetIndex = receiverEstimate.getOrThrow()
        return when (context.replayWindow.check(packetIndex)) {
            ReplayDecision.REPLAY_DUPLICATE -> UnprotectResult.Error(UnprotectError.REPLAY_DUPLICATE)
            ReplayDecision.REPLAY_TOO_OLD -> UnprotectResult.Error(UnprotectError.REPLAY_TOO_OLD)
            ReplayDecision.ACCEPT -> verifyAndDescramble(context, protectedPacket, header.seqLow, packetIndex)
        }
    }

    private fun unprotectUnsyncedContext(
        context: MsapCryptoContext,
        protectedPacket: ByteArray,
        seqLow: Int
    ): UnprotectResult {
        // Tries 129 candidates, 0 through 128 inclusive, e.g. candidate 3 with seqLow 5 gives (3
        // shl 4) or 5 = 53. Duplicate and too-old indexes are skipped, and only AUTH_FAIL moves on
        // to the next candidate, so the first index that authenticates wins.
        for (rocCandidate in 0..MAX_UNSYNCED_ROC_PROBE) {
            // Candidate index: roll-over counter in the upper bits, low sequence bits below.
            val packetIndex = (rocCandidate.toLong() shl 4) or seqLow.toLong()
            when (context.replayWindow.check(packetIndex)) {
                ReplayDecision.REPLAY_DUPLICATE,
                ReplayDecision.REPLAY_TOO_OLD -> continue
                ReplayDecision.ACCEPT -> {
                    val result = verifyAndDescramble(
                        context = context,
                        protectedPacket = protectedPacket,
                        seqLow = seqLow,
                        packetIndex = packetIndex
                    )
                    when (result) {
                        is UnprotectResult.Success -> return result
                        is UnprotectResult.Error -> {
                            if (result.code != UnprotectError.AUTH_FAIL) {
                                return result
                            }
                        }
                    }
                }
            }
        }
        // Reached when no candidate authenticated or the replay window rejected every candidate.
        return UnprotectResult.Error(UnprotectError.AUTH_FAIL)
    }

    private fun verifyAndDescramble(
        context: MsapCryptoContext,
        protectedPacket: ByteArray,
        seqLow: Int,
        packetIndex: Long
    ): UnprotectResult {
        // The last two bytes are the MAC. For a 7-byte packet macStart is 5, so the MAC covers
        // bytes 0-4 and the payload is descrambled from bytes 1-4.
        val macStart = protectedPacket.size - 2
        if (macStart <= 1) {
            return UnprotectResult.Error(UnprotectError.BAD_FORMAT)
        }
        // The same little-endian index bytes feed both the MAC and scramble, which ties MAC and
        // payload to a single packet index.
        val iv = MsapPacketIndex.packetIndexToLittleEndian(packetIndex)
        val macInput = protectedPacket.copyOfRange(0, macStart)
        val providedMac = protectedPacket.copyOfRange(macStart, protectedPacket.size)
        val expectedMac = MsapMediaCrypto.computeMac16(
            authKeyMedia = context.authKeyMedia,
            streamToken = context.streamToken,
            keyPhase = context.keyPhase,
            packetIndexLe32 = iv,
            frameWithoutMac = macInput
        )
        // A constant-time comparison keeps timing independent of where the two MACs differ.
        if (!MsapMediaCrypto.constantTimeEquals(expectedMac, providedMac)) {
            return UnprotectResult.Error(UnprotectError.AUTH_FAIL)
        }

        // Byte 0 stays out of the payload; only the MAC covers it.
        val scrambled = protectedPacket.copyOfRange(1, macStart)
        val payload = runCatching {
            MsapMediaCrypto.scramble(context.sessionKey, iv, scrambled)
        }
        if (payload.isFailure) {
            return UnprotectResult.Error(UnprotectError.PAYLOAD_DECODE_FAIL)
        }

        // Runs only after both the MAC check and descrambling succeed, so rejected packets never
        // advance the context.
        MsapPacketIndex.postAuthUpdate(context, packetIndex, seqLow)
        return UnprotectResult.Success(payload.getOrThrow(), packetIndex)
    }

    companion object {
        private const val MAX_UNSYNCED_ROC_PROBE = 128
    }
}
