/*
 * Lists the error codes a media header parse can report.
 */
package com.platform.runtime.audio

enum class MediaFrameParseError {
    BAD_FORMAT,
}
