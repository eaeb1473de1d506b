/*
 * Defines four compile-time integer constants in one object, each a distinct code in the 1000
 * range.
 */
package com.platform.devicesync.call

object RuntimeErrorCodes {
    const val RECORD_AUDIO_MISSING: Int = 1003
    const val ERROR_FGS_QUOTA_EXHAUSTED: Int = 1010
    const val ERROR_FGS_TYPE_NOT_ALLOWED: Int = 1011
    const val MIC_INIT_FAILED: Int = 1020
}
