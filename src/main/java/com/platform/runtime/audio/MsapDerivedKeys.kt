package com.platform.runtime.audio

/**
 * Результат MSAP KDF derivation:
 * - sessionKey
 * - authKeyMedia
 * - authKeyCtrl
 *
 * Содержит секретный материал.
 */
data class MsapDerivedKeys(
    val sessionKey: ByteArray,
    val authKeyMedia: ByteArray,
    val authKeyCtrl: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsapDerivedKeys) return false
        // Массивы ключей сравниваются по ссылке
        return sessionKey == other.sessionKey &&
            authKeyMedia == other.authKeyMedia &&
            authKeyCtrl == other.authKeyCtrl
    }

    /**
     * Each key array is hashed by its bytes, not by its identity. The three hashes are combined in
     * declaration order with the usual multiplier of 31.
     */
    override fun hashCode(): Int {
        var result = sessionKey.contentHashCode()
        result = 31 * result + authKeyMedia.contentHashCode()
        result = 31 * result + authKeyCtrl.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Key bytes are never printed: logged keys would give the session away.
        return "MsapDerivedKeys(sessionKey=<redacted>, authKeyMedia=<redacted>, authKeyCtrl=<redacted>)"
    }
}
