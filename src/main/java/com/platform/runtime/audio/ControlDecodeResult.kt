/*
 * Holds a control decode outcome: a decoded frame or an error code, matched exhaustively.
 */
package com.platform.runtime.audio

sealed class ControlDecodeResult {
    data class Success(val frame: MsapControlFrameV2) : ControlDecodeResult()
    data class Error(val code: ControlDecodeError) : ControlDecodeResult()
}
