package com.platform.devicesync.debug

import android.util.Base64
import java.security.KeyPairGenerator
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugReportCryptoTest {
    /**
     * A fresh 2048-bit RSA key per test instance. The PEM wraps its X.509 encoding.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Base64.DEFAULT ends its output with a newline, so the END line follows directly.
     */
    private val pem = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.encodeToString(keys.public.encoded, Base64.DEFAULT) + "-----END PUBLIC KEY-----\n"

    @Test fun envelopeRoundTripsAndTamperingIsDetected() {
        // Non-ASCII text checks that the round trip keeps the encoding intact.
        val report = """{"report_id":"dr_1","logs":"ünïcode"}"""
        val envelope = DebugReportCrypto.encryptPayloadHybridRsaAes(pem, report)
        assertEquals(report, DebugReportCrypto.decryptEnvelopeHybridRsaAesForTests(keys.private, envelope))

        val json = JSONObject(String(Base64.decode(envelope, Base64.DEFAULT)))
        // Flips the lowest bit of the first ciphertext byte.
        val ct = Base64.decode(json.getString("ciphertext_b64"), Base64.DEFAULT).also { it[0] = (it[0].toInt() xor 1).toByte() }
        json.put("ciphertext_b64", Base64.encodeToString(ct, Base64.NO_WRAP))
        val tampered = Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
        try {
            DebugReportCrypto.decryptEnvelopeHybridRsaAesForTests(keys.private, tampered)
            // Reaching this line means the tampering went unnoticed. Any other exception also
            // fails the test.
            throw AssertionError("tampered ciphertext decrypted")
        } catch (_: AEADBadTagException) {
        }
    }
}
