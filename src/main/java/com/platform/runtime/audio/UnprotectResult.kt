package com.platform.runtime.audio

/**
 * Result of unprotecting a media frame: the plain payload with its packet index, or an error code.
 */
sealed class UnprotectResult {
    /**
     * Data-class equality compares payload arrays by reference, not by content.
     */
    data class Success(val payload: ByteArray, val packetIndex: Long) : UnprotectResult()
    data class Error(val code: UnprotectError) : UnprotectResult()
}
