package com.platform.runtime.audio

/**
 * Error codes from unprotect operation
 */
enum class UnprotectError {
    /**
     * REPLAY_DUPLICATE and REPLAY_TOO_OLD share names with the rejecting ReplayDecision values.
     */
    NO_CONTEXT,
    REPLAY_DUPLICATE,
    REPLAY_TOO_OLD,
    AUTH_FAIL,
    BAD_KEY_PHASE,
    BAD_PACKET_TYPE,
    BAD_FORMAT,
    PAYLOAD_DECODE_FAIL
}
