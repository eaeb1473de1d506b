package com.platform.devicesync.discovery

import com.platform.devicesync.provisioning.Ed25519Verifier
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BootstrapDiscoveryCapsuleParserTest {
    private val privateKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val publicKey = privateKey.generatePublicKey().encoded
    /**
     * BOOTSTRAP allows at most 2 endpoints, so a 3-endpoint capsule trips FullPoolExposure.
     */
    private val limits = mapOf(DiscoveryScope.BOOTSTRAP to 2)

    private fun sign(content: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, privateKey); update(content, 0, content.size); generateSignature() }

    /**
     * The signature covers every content byte and is appended after them.
     */
    private fun capsule(epoch: Int, expiresAt: Int, endpoints: Int, scope: DiscoveryScope = DiscoveryScope.BOOTSTRAP): ByteArray {
        val out = ByteArrayOutputStream()
        // Big-endian 32-bit. write(ByteArray) keeps only the low byte of each shifted value.
        fun be32(v: Int) = out.write(byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()))
        out.write(byteArrayOf(0xFD.toByte(), 0x4C, 0xDC.toByte(), 0x00)) // magic, LE
        out.write(byteArrayOf(1, scope.code.toByte(), DiscoverySourceType.HTTPS_CAPSULE.code.toByte()))
        be32(epoch); be32(expiresAt)
        // The endpoint count is a single byte: write(Int) keeps the low 8 bits.
        out.write(endpoints)
        repeat(endpoints) { i ->
            out.write(byteArrayOf(4, 127, 0, 0, (i + 1).toByte(), 0x01, 0xBB.toByte()))
            out.write(3); out.write("sni".toByteArray())
            out.write(2); out.write("h2".toByteArray())
            out.write(10)
        }
        val content = out.toByteArray()
        return content + sign(content)
    }

    @Test fun signedCapsuleParsesAndValidates() {
        // now 1,000 is before expiry 2,000, and the known epoch 2 is below the capsule's 3, so
        // every check passes.
        val capsule = BootstrapDiscoveryCapsuleParser.validate(capsule(3, 2_000, 2), publicKey, 1_000, 2, limits).getOrThrow()
        assertEquals(3L, capsule.epoch)
        assertEquals(DiscoverySourceType.HTTPS_CAPSULE, capsule.sourceType)
        assertEquals(listOf(443, 443), capsule.endpoints.map { it.port })
        assertEquals("sni", capsule.endpoints[1].sni)
        assertEquals(listOf(127, 0, 0, 2), capsule.endpoints[1].ipAddr.map { it.toInt() and 0xFF })
    }

    /**
     * Each input breaks one rule, and the expected error shows which check fired.
     */
    @Test fun validationRulesInOrder() {
        fun error(data: ByteArray, now: Long = 1_000, known: Long = 0) =
            BootstrapDiscoveryCapsuleParser.validate(data, publicKey, now, known, limits).exceptionOrNull()
        val good = capsule(3, 2_000, 1)
        // Byte 9 lies in the epoch field, so the content no longer matches its signature.
        assertEquals(CapsuleValidationError.BadSignature, error(good.copyOf().also { it[9] = 9 }))
        // One second past expiresAt is already expired.
        assertEquals(CapsuleValidationError.Expired, error(good, now = 2_001))
        assertEquals(CapsuleValidationError.EmptyCandidates, error(capsule(3, 2_000, 0)))
        // A known epoch above the capsule's 3 is a downgrade.
        assertEquals(CapsuleValidationError.Downgrade, error(good, known = 4))
        // Epoch 0 with known epoch 0 is no downgrade, yet it is still refused.
        assertEquals(CapsuleValidationError.ImpossiblePolicy, error(capsule(0, 2_000, 1)))
        // INSTALLER has no entry in limits.
        assertEquals(CapsuleValidationError.UnknownScope, error(capsule(3, 2_000, 1, DiscoveryScope.INSTALLER)))
        assertEquals(CapsuleValidationError.FullPoolExposure, error(capsule(3, 2_000, 3)))
    }

    /**
     * Every bad input yields false rather than an exception.
     */
    @Test fun ed25519VerifierRefusesWithoutThrowing() {
        val message = "m".toByteArray()
        val signature = sign(message)
        assertTrue(Ed25519Verifier.verify(publicKey, message, signature))
        assertFalse(Ed25519Verifier.verify(publicKey, "n".toByteArray(), signature))
        assertFalse(Ed25519Verifier.verify(ByteArray(0), message, signature)) // the blank provisioning key
        // A truncated signature is refused, not thrown on.
        assertFalse(Ed25519Verifier.verify(publicKey, message, signature.copyOf(10)))
        assertFalse(Ed25519Verifier.verify(ByteArray(32) { 0xFF.toByte() }, message, signature)) // not a curve point
    }
}
