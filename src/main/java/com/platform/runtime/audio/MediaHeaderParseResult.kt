/*
 * Result of parsing a media header: either the header or an error code.
 */
package com.platform.runtime.audio

sealed class MediaHeaderParseResult {
    data class Success(val header: MediaHeader) : MediaHeaderParseResult()
    data class Error(val code: MediaFrameParseError) : MediaHeaderParseResult()
}
