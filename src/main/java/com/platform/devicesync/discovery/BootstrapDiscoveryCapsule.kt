package com.platform.devicesync.discovery

// Capsule wire format constants.
const val CAPSULE_MAGIC_V1   = 0xDC4CFD
const val CAPSULE_VERSION    = 1
/**
 * Every capsule ends in exactly this many bytes; the parser and the verifier both split on it.
 */
const val CAPSULE_SIG_LENGTH = 64          // Ed25519 signature length

/** A parsed bootstrap discovery capsule (BootstrapDiscoveryCapsuleV1). */
data class DiscoveryCapsule(
    val version: Int,
    val scope: DiscoveryScope,
    val sourceType: DiscoverySourceType,
    val epoch: Long,
    val expiresAt: Long,
    val endpoints: List<DiscoveryEndpoint>,
    val signature: ByteArray,
)

/** One candidate endpoint of a capsule. */
data class DiscoveryEndpoint(
    val ipType: Int,
    val ipAddr: ByteArray,
    val port: Int,
    val sni: String,
    val alpn: String,
    val weight: Int,
)
