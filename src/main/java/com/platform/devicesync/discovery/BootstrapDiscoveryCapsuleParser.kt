package com.platform.devicesync.discovery

import com.platform.devicesync.provisioning.Ed25519Verifier

/**
 * Parses a BootstrapDiscoveryCapsuleV1 wire-format blob.
 *
 * Wire layout (v1):
 *   capsule_magic  uint32 LE  (0xDC4CFD)
 *   version        uint8      (1)
 *   scope          uint8      (DiscoveryScope code)
 *   source_type    uint8      (DiscoverySourceType code)
 *   epoch          uint32 BE
 *   expires_at     uint32 BE
 *   candidate_count uint8
 *   candidates     [{ip_type, ip_addr[4|16], port, sni_len, sni_bytes, alpn_len, alpn_bytes, weight }]
 *   signature      [u8; 64]
 *
 * @throws IllegalArgumentException for any structural violation.
 */
object BootstrapDiscoveryCapsuleParser {

    private const val MAGIC_SIZE = 4 // uint32 LE

    /**
     * Parses structure only and does not check the signature; validate verifies before calling
     * this.
     */
    fun parse(data: ByteArray): DiscoveryCapsule {
        // The fixed header is 4+1+1+1+4+4+1 = 16 bytes, so the smallest capsule is 16 + 64 = 80
        // bytes with zero candidates.
        require(data.size >= 16 + CAPSULE_SIG_LENGTH) { "capsule_too_short" }
        var offset = 0

        // magic (uint32 LE)
        val magic = readInt32LE(data, offset); offset += MAGIC_SIZE
        require(magic == CAPSULE_MAGIC_V1) { "capsule_bad_magic" }

        // version (uint8)
        val version = data[offset].toInt() and 0xFF; offset++
        require(version == CAPSULE_VERSION) { "capsule_version_mismatch" }

        // scope (uint8)
        val scopeCode = data[offset].toInt() and 0xFF; offset++
        val scope = DiscoveryScope.fromCode(scopeCode) ?: throw IllegalArgumentException("capsule_unknown_scope")

        // source type (uint8)
        val sourceTypeCode = data[offset].toInt() and 0xFF; offset++
        val sourceType = DiscoverySourceType.fromCode(sourceTypeCode)
            ?: throw IllegalArgumentException("capsule_unknown_source_type")

        // epoch (uint32 BE)
        val epoch = readUInt32BE(data, offset); offset += 4

        // expires_at (uint32 BE)
        val expiresAt = readUInt32BE(data, offset); offset += 4

        // candidate_count (uint8)
        val candidateCount = data[offset].toInt() and 0xFF; offset++

        val candidates = mutableListOf<DiscoveryEndpoint>()
        // The count comes from the data; each candidate takes at least 1+4+2+1+1+1 = 10 bytes,
        // more for IPv6 and non-empty SNI or ALPN.
        repeat(candidateCount) {
            // ip_type (uint8)
            val ipType = data[offset].toInt() and 0xFF; offset++
            val ipLen = when (ipType) {
                4 -> 4
                // IPv6 addresses are 16 bytes; any ip_type other than 4 or 6 is rejected.
                6 -> 16
                else -> throw IllegalArgumentException("capsule_bad_ip_type")
            }
            val ipAddr = data.copyOfRange(offset, offset + ipLen); offset += ipLen

            // port (uint16 BE)
            val port = readUInt16BE(data, offset); offset += 2

            // sni (uint8 len + bytes)
            val sniLen = data[offset].toInt() and 0xFF; offset++
            val sni = String(data.copyOfRange(offset, offset + sniLen), Charsets.UTF_8); offset += sniLen

            // alpn (uint8 len + bytes)
            val alpnLen = data[offset].toInt() and 0xFF; offset++
            val alpn = String(data.copyOfRange(offset, offset + alpnLen), Charsets.UTF_8); offset += alpnLen

            // weight (uint8)
            val weight = data[offset].toInt() and 0xFF; offset++

            candidates.add(DiscoveryEndpoint(ipType, ipAddr, port, sni, alpn, weight))
        }

        // Remaining bytes should be the Ed25519 signature.
        val sigBytes = data.size - offset
        // Extra or missing trailing bytes are rejected, so the candidate list must account for
        // every byte before the signature.
        require(sigBytes == CAPSULE_SIG_LENGTH) { "capsule_signature_length_mismatch" }
        val signature = data.copyOfRange(offset, data.size)

        return DiscoveryCapsule(
            version = version,
            scope = scope,
            sourceType = sourceType,
            epoch = epoch.toLong(),
            expiresAt = expiresAt.toLong(),
            endpoints = candidates,
            signature = signature,
        )
    }

    /**
     * The signature covers every byte before the final 64, header included; too-short input
     * returns false instead of throwing.
     */
    fun verifySignature(data: ByteArray, publicKey: ByteArray): Boolean {
        if (data.size < 16 + CAPSULE_SIG_LENGTH) return false
        val contentLength = data.size - CAPSULE_SIG_LENGTH
        val content = data.copyOfRange(0, contentLength)
        val sig = data.copyOfRange(contentLength, data.size)
        return Ed25519Verifier.verify(publicKey, content, sig)
    }

    /**
     * Checks run in order and the first failure is returned; the signature is checked before
     * parsing so unsigned bytes are never interpreted.
     */
    fun validate(
        data: ByteArray,
        publicKey: ByteArray,
        nowSec: Long,
        knownEpoch: Long,
        scopeLimits: Map<DiscoveryScope, Int>,
    ): Result<DiscoveryCapsule> {
        // Step 1: signature must verify over all bytes except the trailing signature itself.
        if (!verifySignature(data, publicKey)) {
            return Result.failure(CapsuleValidationError.BadSignature)
        }

        val capsule = try {
            parse(data)
        } catch (e: IllegalArgumentException) {
            return Result.failure(CapsuleValidationError.ParseError(e.message ?: "capsule_parse_failed"))
        }

        // Step 2: expires_at must not be in the past.
        if (nowSec > capsule.expiresAt) {
            return Result.failure(CapsuleValidationError.Expired)
        }

        // Step 3: candidate policy — zero candidates is invalid.
        if (capsule.endpoints.isEmpty()) {
            return Result.failure(CapsuleValidationError.EmptyCandidates)
        }

        // Step 4: epoch must not replay an older, valid capsule update.
        if (capsule.epoch < knownEpoch) {
            return Result.failure(CapsuleValidationError.Downgrade)
        }

        // Step 5: epoch must be non-zero.
        if (capsule.epoch == 0L) {
            return Result.failure(CapsuleValidationError.ImpossiblePolicy)
        }

        // Step 6: enforce per-scope candidate count ceilings.
        val limit = scopeLimits[capsule.scope]
            ?: return Result.failure(CapsuleValidationError.UnknownScope)
        // The limit is inclusive: limit 3 allows 3 endpoints and rejects 4.
        if (capsule.endpoints.size > limit) {
            return Result.failure(CapsuleValidationError.FullPoolExposure)
        }

        return Result.success(capsule)
    }

    /**
     * Returns a signed Int, so a set top byte gives a negative value.
     */
    private fun readInt32LE(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    /**
     * Read into a Long so values of 2^31 and above stay positive, e.g. FF FF FF FF gives
     * 4294967295.
     */
    private fun readUInt32BE(bytes: ByteArray, offset: Int): Long =
        ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)

    private fun readUInt16BE(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
}
