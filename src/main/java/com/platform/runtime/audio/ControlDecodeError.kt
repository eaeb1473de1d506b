/*
 * Lists the reasons a control decode can fail, carried by ControlDecodeResult.Error.
 */
package com.platform.runtime.audio

enum class ControlDecodeError {
    BAD_FORMAT,
    CTRL_MAC_FAIL
}
