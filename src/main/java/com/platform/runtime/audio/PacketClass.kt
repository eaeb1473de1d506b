/*
 * Labels a packet as either media or control traffic.
 */
package com.platform.runtime.audio

/**
 * Packet classification
 */
enum class PacketClass {
    MEDIA,
    CONTROL
}
