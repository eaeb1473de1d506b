/*
 * Declares a two-value direction flag, TX or RX, with no behaviour.
 */
package com.platform.runtime.audio

enum class Direction {
    TX,
    RX
}
