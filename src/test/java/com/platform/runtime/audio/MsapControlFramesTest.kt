package com.platform.runtime.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MsapControlFramesTest {
    private val key = ByteArray(16) { (it * 3).toByte() }

    @Test fun v1CommitRoundTripsAndMacDomainsDoNotCross() {
        val commit = MsapControlFrameCodec.encodeCommit(epochId = 5, controlMacKey = key, totalFrameSize = 8)
        assertEquals(MsapControlFrameCodec.CommitFrame(5), MsapControlFrameCodec.decodeCommit(commit, key))
        // A different key makes the commit decode to null.
        assertNull(MsapControlFrameCodec.decodeCommit(commit, ByteArray(16)))
        // an AUD_COMMIT relabelled as ROTATE_ANNOUNCE fails: the two types MAC under other domains
        val relabelled = commit.copyOf().also { it[0] = ((0x0D shl 4) or 0x01).toByte() }
        assertNull(MsapControlFrameCodec.tryDecode(relabelled, key))
    }

    @Test fun v2FramesRoundTripAndRejectTamperingAndUnknownTypes() {
        for (type in MsapControlType.entries) {
            val frame = MsapControlFrameV2(type, rotationId = 3, toToken = 9)
            val bytes = MsapControlFrameV2Codec.encode(frame, key, 10)
            assertEquals(ControlDecodeResult.Success(frame), MsapControlFrameV2Codec.decode(bytes, key))
        }
        val bytes = MsapControlFrameV2Codec.encode(MsapControlFrameV2(MsapControlType.AUD_COMMIT, 3, 9), key, 10)
        // Changing byte 1 is caught by the MAC check.
        val tampered = bytes.copyOf().also { it[1] = 4 }
        assertEquals(ControlDecodeResult.Error(ControlDecodeError.CTRL_MAC_FAIL), MsapControlFrameV2Codec.decode(tampered, key))
        // A type byte outside the enum is reported as BAD_FORMAT, not as a MAC failure.
        val unknownType = bytes.copyOf().also { it[0] = 0x81.toByte() }
        assertEquals(ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT), MsapControlFrameV2Codec.decode(unknownType, key))
    }

    @Test fun deduperUsesSerialArithmeticAndRemembersApplied() {
        val deduper = MsapControlDeduper()
        assertEquals(RotationDecision.PROCESS, deduper.classify(250.toByte()))
        deduper.markApplied(250.toByte())
        assertEquals(RotationDecision.DUPLICATE, deduper.classify(250.toByte()))
        // After 250, the value 2 lies 8 ahead across the wrap, so it is processed.
        assertEquals(RotationDecision.PROCESS, deduper.classify(2)) // wraps forward past 255
        // The value 200 lies 50 behind 250, so it is stale.
        assertEquals(RotationDecision.STALE, deduper.classify(200.toByte()))
    }
}
