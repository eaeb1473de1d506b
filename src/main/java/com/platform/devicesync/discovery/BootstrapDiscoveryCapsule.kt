package com.platform.devicesync.discovery

// Capsule wire format constants.
const val CAPSULE_MAGIC_V1   = 0xDC4CFD
const val CAPSULE_VERSION    = 1
/**
 * Every capsule ends in exactly this many bytes; the parser and the verifier both split on it.
 */
const val CAPSULE_SIG_LENGTH = 64          // Ed25519 signature length
