package com.platform.runtime.audio

/**
 * Replay decision result
 */
enum class ReplayDecision {
    /**
     * Callers can tell a duplicate frame from one that is too old.
     */
    ACCEPT,
    REPLAY_DUPLICATE,
    REPLAY_TOO_OLD
}
