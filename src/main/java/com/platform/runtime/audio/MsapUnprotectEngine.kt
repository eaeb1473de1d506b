package com.platform.runtime.audio

/**
 * Unprotect engine interface — decrypts protected media frames using a context.
 */
interface MsapUnprotectEngine {
    /**
     * Failures are returned as UnprotectResult values, which the RX pipeline passes back to the
     * caller.
     */
    fun unprotect(context: MsapCryptoContext, protectedPacket: ByteArray): UnprotectResult
}
