package com.platform.runtime.audio

/**
 * Routes incoming RX frames to the appropriate MSAP v2 handler.
 *
 * - Route by packet class (first byte), not stream token.
 * - For media frames: read streamToken from carrier, look up context,
 *   unprotect. Handle BAD_KEY_PHASE.
 * - For control frames: read streamToken from carrier, pass to decoder.
 *
 * @param registry      Context registry for media key lookup.
 * @param unprotectEngine Engine for media unprotection.
 * @param controlDecoder  Function that decodes a control frame.
 * @param probationManager  Optional [MsapProbationManager] — when set, [onMediaResult] is
 *   called for every media unprotect result to drive probation state transitions.
 * @param expectedKeyPhaseForToken  Optional callback that returns the expected KeyPhase
 *   for a given stream token, or null if unknown. Used to detect
 *   BAD_KEY_PHASE when no context is found.
 */
class MsapRxPipeline(
    private val registry: MsapContextRegistry,
    private val unprotectEngine: MsapUnprotectEngine,
    private val controlDecoder: (ByteArray, Byte) -> ControlDecodeResult,
    private val probationManager: MsapProbationManager? = null,
    /**
     * Callback to return the expected KeyPhase for a given stream token,
     * or null if unknown. Used to detect BAD_KEY_PHASE when ctx is not found in registry.
     */
    private val expectedKeyPhaseForToken: ((Byte) -> Byte?) = { null },
) {
    /**
     * Forward probation commit/rollback to the internal [MsapProbationManager], if any.
     */
    fun onCommit(callId: String, oldCtx: MsapCryptoContext, newCtx: MsapCryptoContext, onRollback: () -> Unit) {
        // With no probation manager configured this forward does nothing, and onRollback is never
        // called.
        probationManager?.onCommit(callId, oldCtx, newCtx, onRollback)
    }

    /**
     * Dispatch an RX frame to the appropriate handler.
     *
     * @param callId       The call session identifier.
     * @param frameBytes   Raw RX frame bytes (first byte = packet class).
     * @param streamToken  Stream token from the carrier layer, or null if unknown.
     */
    fun dispatch(callId: String, frameBytes: ByteArray, streamToken: Byte?): MsapRxDispatchResult {
        // An empty frame has no packet class byte, so it is reported as a malformed media frame.
        if (frameBytes.isEmpty()) {
            return MsapRxDispatchResult.Media(UnprotectResult.Error(UnprotectError.BAD_FORMAT))
        }
        // Routing uses the first byte only; the stream token plays no part in choosing media or
        // control.
        return when (MsapPacketClassifier.classify(frameBytes[0])) {
            PacketClass.MEDIA   -> dispatchMedia(callId, frameBytes, streamToken)
            PacketClass.CONTROL -> dispatchControl(frameBytes, streamToken)
        }
    }

    private fun dispatchMedia(callId: String, frameBytes: ByteArray, streamToken: Byte?): MsapRxDispatchResult {
        // Without a carrier stream token no RX context can be looked up for this frame.
        if (streamToken == null) {
            return MsapRxDispatchResult.Media(UnprotectResult.Error(UnprotectError.NO_CONTEXT))
        }
        // Parse header to get key_phase
        val hdrResult = MsapMediaFrameV2.parseHeader(frameBytes)
        // A header that cannot be parsed is reported as BAD_FORMAT before any registry lookup.
        if (hdrResult is MediaHeaderParseResult.Error) {
            return MsapRxDispatchResult.Media(UnprotectResult.Error(UnprotectError.BAD_FORMAT))
        }
        hdrResult as MediaHeaderParseResult.Success
        val keyPhase = hdrResult.header.keyPhase
        // The lookup is keyed on the key phase from the frame header as well as the token, so a
        // frame from another key phase finds no context.
        val ctx = registry.lookup(callId, Direction.RX, streamToken, keyPhase)
        if (ctx == null) {
            // Distinguish BAD_KEY_PHASE from NO_CONTEXT using per-token expected KeyPhase.
            val expectedKp = expectedKeyPhaseForToken(streamToken)
            // BAD_KEY_PHASE is reported only when an expected phase is known and differs; an
            // unknown expectation falls back to NO_CONTEXT.
            val err = if (expectedKp != null && expectedKp != keyPhase) {
                UnprotectError.BAD_KEY_PHASE
            } else {
                UnprotectError.NO_CONTEXT
            }
            return MsapRxDispatchResult.Media(UnprotectResult.Error(err))
        }
        // Only frames that reached a context are passed to probation; early rejections above never
        // reach it.
        val result = unprotectEngine.unprotect(ctx, frameBytes)
        // Feed result into probation tracker per frame.
        probationManager?.onMediaResult(callId, ctx, result)
        return MsapRxDispatchResult.Media(result, ctx)
    }

    private fun dispatchControl(frameBytes: ByteArray, streamToken: Byte?): MsapRxDispatchResult {
        // A control frame with no stream token is rejected as BAD_FORMAT without calling the
        // decoder.
        if (streamToken == null) {
            return MsapRxDispatchResult.ControlError(ControlDecodeError.BAD_FORMAT)
        }
        return when (val result = controlDecoder(frameBytes, streamToken)) {
            is ControlDecodeResult.Success -> MsapRxDispatchResult.Control(result.frame)
            is ControlDecodeResult.Error   -> MsapRxDispatchResult.ControlError(result.code)
        }
    }
}
