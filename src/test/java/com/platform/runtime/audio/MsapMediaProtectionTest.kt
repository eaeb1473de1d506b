package com.platform.runtime.audio

import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MsapMediaProtectionTest {
    private val callId = "call-1"
    private val master = ByteArray(32) { it.toByte() }
    private val token: Byte = 7

    private val caller = InMemoryMsapContextRegistry(MsapCallRole.CALLER)
    private val callee = InMemoryMsapContextRegistry(MsapCallRole.CALLEE)
    private val tx = MsapTxPipeline(caller, DefaultMsapProtectEngine())
    /**
     * The control handler throws, so the test fails if any frame here is routed as control.
     */
    private val rx = MsapRxPipeline(callee, DefaultMsapUnprotectEngine(), { _, _ -> error("no control") })

    init {
        // The caller's TX context and the callee's RX context are created from identical arguments
        // and must derive identical keys.
        caller.create(callId, Direction.TX, token, 0, master, 1)
        callee.create(callId, Direction.RX, token, 0, master, 1)
    }

    private fun receive(frame: ByteArray, streamToken: Byte? = token): UnprotectResult =
        (rx.dispatch(callId, frame, streamToken) as MsapRxDispatchResult.Media).result

    @Test fun callerTxKeysAreCalleeRxKeys() {
        val txCtx = caller.activeForTx(callId)!!
        val rxCtx = callee.lookup(callId, Direction.RX, token, 0)!!
        assertArrayEquals(txCtx.sessionKey, rxCtx.sessionKey)
        assertArrayEquals(txCtx.authKeyMedia, rxCtx.authKeyMedia)
        assertArrayEquals(txCtx.authKeyCtrl, rxCtx.authKeyCtrl)
        // the other direction uses other keys
        val calleeTx = callee.create(callId, Direction.TX, token, 0, master, 1)
        assertTrue(!calleeTx.sessionKey.contentEquals(txCtx.sessionKey))
        // printed, a context or its derived keys show no key bytes
        val derived = MsapKeySchedule(MsapCallRole.CALLER).deriveKeys(master, 1, token, 0, Direction.TX)
        listOf(txCtx.toString(), derived.toString()).forEach { assertTrue(it, !it.contains(txCtx.sessionKey.contentToString())) }
    }

    @Test fun aRetiredContextCommittedAgainWithinItsCleanupWindowIsKept() {
        // The cleanup window is 100 ms; the 300 ms sleep below runs well past it.
        val probation = MsapProbationManager(callee, Executors.newSingleThreadScheduledExecutor(), retiredCleanupMs = 100)
        val old = callee.lookup(callId, Direction.RX, token, 0)!!
        val next = callee.create(callId, Direction.RX, 8, 1, master, 2)
        // The commit goes from old to next, cutover is authorised, and then a commit goes back to
        // old. Old must survive its own cleanup.
        probation.onCommit(callId, old, next) {}
        probation.authorizeCutover(callId)
        probation.onCommit(callId, next, old) {}
        Thread.sleep(300)
        assertSame(old, callee.lookup(callId, Direction.RX, token, 0))
    }

    @Test fun roundTripAcrossSeqLowWrapThenReplayIsRefused() {
        // Eighteen frames take the index from 0 to 17, across the step from 0x0F to 0x10; the
        // receiver must still rebuild each full index.
        val frames = (0 until 18).map { i -> tx.protect(callId, byteArrayOf(i.toByte(), 1, 2, 3)) }
        frames.forEachIndexed { i, frame ->
            val result = receive(frame) as UnprotectResult.Success
            assertArrayEquals(byteArrayOf(i.toByte(), 1, 2, 3), result.payload)
            assertEquals(i.toLong(), result.packetIndex) // 0x0F is followed by 0x10
        }
        // Receiving the last frame a second time is refused as a duplicate.
        assertEquals(UnprotectResult.Error(UnprotectError.REPLAY_DUPLICATE), receive(frames[17]))
    }

    @Test fun badMacWrongPhaseAndMissingTokenAreRefused() {
        val frame = tx.protect(callId, byteArrayOf(9, 9, 9, 9))
        // Flipping one bit of byte 2 must fail authentication.
        val tampered = frame.copyOf().also { it[2] = (it[2].toInt() xor 1).toByte() }
        assertEquals(UnprotectResult.Error(UnprotectError.AUTH_FAIL), receive(tampered))
        // the genuine frame still passes after the forged one
        assertTrue(receive(frame) is UnprotectResult.Success)

        // Setting bit 0x40 of byte 0 marks the other key phase. The engine is called directly
        // here, so the phase check is what refuses the frame.
        val otherPhase = frame.copyOf().also { it[0] = (it[0].toInt() or 0x40).toByte() }
        val ctx = callee.lookup(callId, Direction.RX, token, 0)!!
        assertEquals(UnprotectResult.Error(UnprotectError.BAD_KEY_PHASE), DefaultMsapUnprotectEngine().unprotect(ctx, otherPhase))
        // Without a stream token, no context is found.
        assertEquals(UnprotectResult.Error(UnprotectError.NO_CONTEXT), receive(frame, streamToken = null))
    }
}
