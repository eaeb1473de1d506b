/*
 * Holds the key material and the mutable per-stream counter state of one MSAP context, checking
 * key lengths and counter ranges once at construction. The data-class equals, hashCode and
 * toString are replaced: equality is by key-array identity, hashing is by key content, and
 * printing hides every key. Counters and state are public vars, so whoever advances the context
 * must keep them in range.
 */
package com.platform.runtime.audio

/**
 * Криптографический контекст MSAP.
 *
 * Содержит сессионный ключ и mutable sender/receiver state.
 */
data class MsapCryptoContext(
    val callId: String,
    val direction: Direction,
    val streamToken: Byte,
    val keyPhase: Byte,
    val sessionKey: ByteArray,
    val authKeyMedia: ByteArray,
    val authKeyCtrl: ByteArray,

    var roc: Int = 0,
    var s_l: Int = -1,
    var nextSeqLow: Int = 0,

    val replayWindow: MsapReplayWindow = MsapReplayWindow(),

    var state: ContextState = ContextState.ACTIVE,

    val createdAt: Long,
    var retiredAt: Long? = null,
    val rotationIdOwner: Byte
) {
    /**
     * These checks run only at construction; later writes to roc, s_l or nextSeqLow use default
     * setters and are not re-validated.
     */
    init {
        // Any byte other than 0 or 1, for example 2, makes construction throw
        // IllegalArgumentException.
        require(keyPhase == 0.toByte() || keyPhase == 1.toByte()) {
            "keyPhase must be 0 or 1"
        }
        require(sessionKey.size == SESSION_KEY_SIZE) {
            "sessionKey must be $SESSION_KEY_SIZE bytes"
        }
        require(authKeyMedia.size == AUTH_KEY_SIZE) {
            "authKeyMedia must be $AUTH_KEY_SIZE bytes"
        }
        require(authKeyCtrl.size == AUTH_KEY_SIZE) {
            "authKeyCtrl must be $AUTH_KEY_SIZE bytes"
        }
        // The upper bound 0x0FFFFFFF is 268435455, the largest 28-bit value; 268435456 is
        // rejected.
        require(roc in 0..0x0FFFFFFF) {
            "roc must be in [0, 268435455]"
        }
        // -1 is the only value allowed below the 0..15 range that nextSeqLow uses.
        require(s_l in -1..15) {
            "s_l must be -1 or in [0, 15]"
        }
        require(nextSeqLow in 0..15) {
            "nextSeqLow must be in [0, 15]"
        }
    }

    companion object {
        const val SESSION_KEY_SIZE: Int = 32
        const val AUTH_KEY_SIZE: Int = 16
    }

    /**
     * Two contexts built from copies of the same key bytes are unequal here, because the key
     * arrays must be the same instances.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsapCryptoContext) return false

        // Массивы ключей сравниваются по ссылке
        return callId == other.callId &&
            direction == other.direction &&
            streamToken == other.streamToken &&
            keyPhase == other.keyPhase &&
            sessionKey == other.sessionKey &&
            authKeyMedia == other.authKeyMedia &&
            authKeyCtrl == other.authKeyCtrl &&
            roc == other.roc &&
            s_l == other.s_l &&
            nextSeqLow == other.nextSeqLow &&
            replayWindow == other.replayWindow &&
            state == other.state &&
            createdAt == other.createdAt &&
            retiredAt == other.retiredAt &&
            rotationIdOwner == other.rotationIdOwner
    }

    /**
     * The hash includes the vars roc, s_l, nextSeqLow, state and retiredAt, so it changes as the
     * context advances; a context used as a hash key is not found again after such a write.
     */
    override fun hashCode(): Int {
        var result = callId.hashCode()
        result = 31 * result + direction.hashCode()
        result = 31 * result + streamToken.hashCode()
        result = 31 * result + keyPhase.hashCode()
        // Content hashing is still consistent with equals: same array references give the same
        // content hash.
        result = 31 * result + sessionKey.contentHashCode()
        result = 31 * result + authKeyMedia.contentHashCode()
        result = 31 * result + authKeyCtrl.contentHashCode()
        result = 31 * result + roc
        result = 31 * result + s_l
        result = 31 * result + nextSeqLow
        result = 31 * result + replayWindow.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + (retiredAt?.hashCode() ?: 0)
        result = 31 * result + rotationIdOwner.hashCode()
        return result
    }

    /**
     * Byte fields are printed through toInt, so a streamToken of 0xFF appears as -1.
     */
    override fun toString(): String {
        return "MsapCryptoContext(" +
            "callId=$callId, " +
            "direction=$direction, " +
            "streamToken=${streamToken.toInt()}, " +
            "keyPhase=${keyPhase.toInt()}, " +
            // Key bytes are never printed: a logged context must not give its keys away.
            "sessionKey=<redacted>, " +
            "authKeyMedia=<redacted>, " +
            "authKeyCtrl=<redacted>, " +
            "roc=$roc, " +
            "s_l=$s_l, " +
            "nextSeqLow=$nextSeqLow, " +
            "replayWindow=$replayWindow, " +
            "state=$state, " +
            "createdAt=$createdAt, " +
            "retiredAt=$retiredAt, " +
            "rotationIdOwner=${rotationIdOwner.toInt()})"
    }
}
