/*
 * Defines the media frame layout: one header byte, then the scrambled audio, then a 2-byte MAC. It
 * sizes frames per codec and packs and checks the header byte, with bit 6 as key phase, the low
 * nibble as seqLow, and the top bit clear as judged by MsapPacketClassifier. It also builds the
 * byte string fed to the MAC and cuts a muxed payload into equal frames.
 */
package com.platform.runtime.audio

object MsapMediaFrameV2 {
    private const val KEY_PHASE_SHIFT = 6
    private const val MAX_SEQ_LOW = 15
    private const val KEY_PHASE_SIZE_BYTES = 1
    private const val STREAM_TOKEN_SIZE_BYTES = 1

    const val HEADER_SIZE_BYTES = 1
    const val PACKET_INDEX_SIZE_BYTES = 4
    const val MAC_SIZE_BYTES = 2
    const val MIN_TOTAL_FRAME_BYTES = 7

    const val TOTAL_FRAME_BYTES_1_5K = 7
    const val TOTAL_FRAME_BYTES_3K = 11
    const val TOTAL_FRAME_BYTES_6K = 19

    /**
     * Sizes: "soundstream_1_5k" gives 4+1+2 = 7 and "soundstream_6k" gives 16+1+2 = 19. Any other
     * name, after trimming and lowercasing, falls back to 8 audio bytes, 11 in total, which
     * matches TOTAL_FRAME_BYTES_3K.
     */
    fun totalFrameBytesForCodecName(codecName: String): Int {
        val normalized = codecName.trim().lowercase()
        val scrambledAudioBytes = when (normalized) {
            "soundstream_1_5k" -> 4
            "soundstream_6k" -> 16
            else -> 8
        }
        return totalFrameBytesForScrambledAudioBytes(scrambledAudioBytes)
    }

    fun totalFrameBytesForScrambledAudioBytes(scrambledAudioBytes: Int): Int {
        require(scrambledAudioBytes >= 0) { "scrambledAudioBytes must be >= 0" }
        return scrambledAudioBytes + HEADER_SIZE_BYTES + MAC_SIZE_BYTES
    }

    fun buildHeader(
        keyPhase: Byte,
        seqLow: Int,
    ): Byte {
        require(keyPhase == 0.toByte() || keyPhase == 1.toByte()) {
            "keyPhase must be 0 or 1"
        }
        require(seqLow in 0..MAX_SEQ_LOW) { "seqLow must be in [0, 15]" }
        // Example: keyPhase 1 and seqLow 5 give (1 shl 6) or 5 = 0x45. Bit 7 stays 0, which the
        // classifier reads as MEDIA, and reserved bits 4-5 stay 0.
        val header =
            (((keyPhase.toInt() and 0x1) shl KEY_PHASE_SHIFT) or
                (seqLow and 0xF))
        return header.toByte()
    }

    fun parseHeader(frame: ByteArray): MediaHeaderParseResult {
        // The minimum of 7 equals the 1.5k frame size, so shorter input is rejected before the
        // header byte is read.
        if (frame.size < MIN_TOTAL_FRAME_BYTES) {
            return MediaHeaderParseResult.Error(MediaFrameParseError.BAD_FORMAT)
        }
        val header = frame[0]
        if (MsapPacketClassifier.classify(header) != PacketClass.MEDIA) {
            return MediaHeaderParseResult.Error(MediaFrameParseError.BAD_FORMAT)
        }
        // Any set reserved bit makes the frame malformed even when it classifies as media.
        if (MsapPacketClassifier.reservedBits(header) != 0) {
            return MediaHeaderParseResult.Error(MediaFrameParseError.BAD_FORMAT)
        }
        return MediaHeaderParseResult.Success(
            MediaHeader(
                keyPhase = MsapPacketClassifier.extractKeyPhase(header).toByte(),
                seqLow = MsapPacketClassifier.extractSeqLow(header),
            ),
        )
    }

    fun assembleFrame(
        header: Byte,
        scrambledAudio: ByteArray,
        mac16: ByteArray,
    ): ByteArray {
        require(mac16.size == MAC_SIZE_BYTES) { "mac16 must be exactly 2 bytes" }
        val frame = ByteArray(HEADER_SIZE_BYTES + scrambledAudio.size + mac16.size)
        frame[0] = header
        scrambledAudio.copyInto(frame, destinationOffset = HEADER_SIZE_BYTES)
        mac16.copyInto(frame, destinationOffset = HEADER_SIZE_BYTES + scrambledAudio.size)
        return frame
    }

    fun macInput(
        streamToken: Byte,
        keyPhase: Byte,
        packetIndexLe32: ByteArray,
        frameWithoutMac: ByteArray,
    ): ByteArray {
        require(keyPhase == 0.toByte() || keyPhase == 1.toByte()) {
            "keyPhase must be 0 or 1"
        }
        require(packetIndexLe32.size == PACKET_INDEX_SIZE_BYTES) {
            "packetIndexLe32 must be exactly 4 bytes"
        }
        // Layout: streamToken, keyPhase, 4 index bytes, then header and audio. An 11-byte frame
        // has 9 bytes before its MAC, so the input is 15 bytes.
        val input = ByteArray(
            1 + 1 + packetIndexLe32.size + frameWithoutMac.size,
        )
        input[0] = streamToken
        input[1] = keyPhase
        packetIndexLe32.copyInto(input, destinationOffset = 2)
        frameWithoutMac.copyInto(input, destinationOffset = 2 + packetIndexLe32.size)
        return input
    }

    fun splitMuxPayload(
        payload: ByteArray,
        totalFrameBytes: Int,
    ): List<ByteArray> {
        require(totalFrameBytes > 0) { "totalFrameBytes must be > 0" }
        if (payload.isEmpty()) {
            return emptyList()
        }
        // Example: 22 bytes with totalFrameBytes 11 give two 11-byte copies, while 23 bytes throw.
        require(payload.size % totalFrameBytes == 0) {
            "payload size ${payload.size} is not divisible by totalFrameBytes=$totalFrameBytes"
        }
        val out = ArrayList<ByteArray>(payload.size / totalFrameBytes)
        var offset = 0
        while (offset < payload.size) {
            out += payload.copyOfRange(offset, offset + totalFrameBytes)
            offset += totalFrameBytes
        }
        return out
    }
}
