/*
 * Names four health levels for a WebSocket link, from healthy to disconnected.
 */
package com.platform.devicesync.signaling

enum class WsHealthState {
    HEALTHY,
    DEGRADED,
    STALE_DOWNLINK,
    DISCONNECTED
}
