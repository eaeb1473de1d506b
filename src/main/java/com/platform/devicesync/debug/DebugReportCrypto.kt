/*
 * Encrypts a JSON string for the holder of an RSA private key using hybrid encryption, and
 * provides the matching decryption. Each call makes a fresh AES-256 key and a random 12-byte IV,
 * seals the JSON with AES-GCM and wraps the AES key with RSA-OAEP. The wrapped key, IV and
 * ciphertext are Base64-encoded into a versioned JSON envelope, which is Base64-encoded again as
 * the returned string. decryptEnvelopeHybridRsaAesForTests reverses these steps field by field, so
 * both sides must agree on field names and cipher transformation strings.
 */
package com.platform.devicesync.debug

import android.util.Base64
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object DebugReportCrypto {
    private const val AES_KEY_BITS = 256
    private const val GCM_TAG_BITS = 128
    private const val GCM_IV_BYTES = 12

    fun encryptPayloadHybridRsaAes(
        publicKeyPem: String,
        plaintextJson: String,
    ): String {
        val publicKey = parseRsaPublicKey(publicKeyPem)

        val keyGenerator = KeyGenerator.getInstance("AES")
        keyGenerator.init(AES_KEY_BITS)
        val aesKey = keyGenerator.generateKey()

        // A new random IV with a new key on every call keeps each key and IV pair unique, which
        // GCM requires.
        val iv = ByteArray(GCM_IV_BYTES).also(SecureRandom()::nextBytes)
        val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        // The result carries the 16-byte authentication tag appended after the ciphertext, so the
        // envelope needs no separate tag field.
        val aesCiphertext = aesCipher.doFinal(plaintextJson.toByteArray(StandardCharsets.UTF_8))

        val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // Only the 32 raw key bytes go through RSA, so the size of the payload is not limited by
        // the RSA key size.
        val rsaEncryptedKey = rsaCipher.doFinal(aesKey.encoded)

        val envelope =
            JSONObject().apply {
                put("v", 1)
                put("alg", "RSA-OAEP-256+AES-256-GCM")
                put("rsa_encrypted_key_b64", Base64.encodeToString(rsaEncryptedKey, Base64.NO_WRAP))
                put("iv_b64", Base64.encodeToString(iv, Base64.NO_WRAP))
                put("ciphertext_b64", Base64.encodeToString(aesCiphertext, Base64.NO_WRAP))
            }.toString()

        // NO_WRAP keeps the returned string on one line with no line breaks.
        return Base64.encodeToString(envelope.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * Accepts only the SubjectPublicKeyInfo form: the BEGIN/END PUBLIC KEY markers and all
     * whitespace are stripped, and the remaining Base64 is decoded for X509EncodedKeySpec;
     * malformed input throws.
     */
    private fun parseRsaPublicKey(pem: String): PublicKey {
        val cleaned =
            pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s"), "")

        val keyBytes = Base64.decode(cleaned, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(keyBytes)
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

    fun decryptEnvelopeHybridRsaAesForTests(
        privateKey: PrivateKey,
        encryptedPayloadB64: String,
    ): String {
        // DEFAULT decoding also accepts the single-line NO_WRAP output written by
        // encryptPayloadHybridRsaAes.
        val envelopeJson = String(Base64.decode(encryptedPayloadB64, Base64.DEFAULT), StandardCharsets.UTF_8)
        val envelope = JSONObject(envelopeJson)

        val rsaKeyBytes = Base64.decode(envelope.getString("rsa_encrypted_key_b64"), Base64.DEFAULT)
        val iv = Base64.decode(envelope.getString("iv_b64"), Base64.DEFAULT)
        val ciphertext = Base64.decode(envelope.getString("ciphertext_b64"), Base64.DEFAULT)

        val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsaCipher.init(Cipher.DECRYPT_MODE, privateKey)
        // A private key that does not match makes this doFinal throw before any AES work starts.
        val aesKeyBytes = rsaCipher.doFinal(rsaKeyBytes)

        val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
        aesCipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(aesKeyBytes, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        // doFinal verifies the GCM tag and throws if the key, IV or ciphertext were altered, so
        // tampered input never returns plaintext.
        val plaintext = aesCipher.doFinal(ciphertext)
        return String(plaintext, StandardCharsets.UTF_8)
    }
}
