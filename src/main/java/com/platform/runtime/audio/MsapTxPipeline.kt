package com.platform.runtime.audio

/**
 * Manages the outbound (TX) side of MSAP v2 media protection.
 *
 * This class is the thin dispatch layer that binds the [MsapContextRegistry]
 * (which provides the active TX context) to the [MsapProtectEngine]
 * (which builds and protects the frame).
 *
 * @param registry      Context registry providing the active TX context.
 * @param protectEngine Engine that builds and encrypts media frames.
 */
class MsapTxPipeline(
    private val registry: MsapContextRegistry,
    private val protectEngine: MsapProtectEngine,
) {
    /** A protected frame together with the context that produced it. */
    data class ProtectedFrame(val context: MsapCryptoContext, val frame: ByteArray)

    /**
     * Drops the context; use protectWithContext when the caller needs the generation bound to the
     * packet.
     */
    fun protect(callId: String, plainMedia: ByteArray): ByteArray {
        return protectWithContext(callId, plainMedia).frame
    }

    /**
     * Protect one outbound media frame using the active TX context for [callId].
     *
     * The returned [ProtectedFrame.context] is the generation bound to this packet.
     *
     * @param callId     The call session identifier.
     * @param plainMedia plaintext audio media bytes.
     * @return ProtectedFrame(context, frameBytes).
     * @throws IllegalStateException if no active TX context is registered — fail-closed.
     */
    fun protectWithContext(callId: String, plainMedia: ByteArray): ProtectedFrame {
        // The active context is read once, so the returned context is the one that protected this
        // frame even if the registry changes afterwards.
        val ctx = registry.activeForTx(callId)
            ?: throw IllegalStateException("No active TX context for callId=$callId")
        return ProtectedFrame(context = ctx, frame = protectEngine.protect(ctx, plainMedia))
    }
}
