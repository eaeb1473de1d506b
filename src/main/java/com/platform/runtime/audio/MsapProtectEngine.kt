/*
 * Contract for turning plain media into protected bytes under a given crypto context.
 */
package com.platform.runtime.audio

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

interface MsapProtectEngine {
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun protect(context: MsapCryptoContext, plainMedia: ByteArray): ByteArray
}
