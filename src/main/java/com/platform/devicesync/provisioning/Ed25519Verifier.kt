package com.platform.devicesync.provisioning

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.rfc8032.Ed25519

/** Ed25519 signature check on a raw 32-byte public key. */
object Ed25519Verifier {
    /** False, never a throw, on a key or signature of the wrong size or a bad signature. */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != Ed25519PublicKeyParameters.KEY_SIZE || signature.size != Ed25519.SIGNATURE_SIZE) {
            return false
        }
        return runCatching {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
                update(message, 0, message.size)
                verifySignature(signature)
            }
        }.getOrDefault(false)
    }
}
