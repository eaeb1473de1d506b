/*
 * Contract for creating, looking up, retiring and removing per-call crypto contexts keyed by call
 * id, direction, token and phase, and for picking a call's TX context or all its RX contexts.
 */
package com.platform.runtime.audio

interface MsapContextRegistry {
    fun create(
        callId: String,
        dir: Direction,
        token: Byte,
        phase: Byte,
        masterKeyMaterial: ByteArray,
        rotationId: Byte,
    ): MsapCryptoContext

    fun lookup(callId: String, dir: Direction, token: Byte, phase: Byte): MsapCryptoContext?

    fun retire(ctx: MsapCryptoContext)

    fun remove(ctx: MsapCryptoContext)

    fun activeForTx(callId: String): MsapCryptoContext?

    fun allForRx(callId: String): List<MsapCryptoContext>
}
