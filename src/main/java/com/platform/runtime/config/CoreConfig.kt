/*
 * Fixed loopback, local SOCKS port and internal VPN addresses, with URLs built from them once at
 * object initialization, so changing a host or port changes every URL built from it.
 */
package com.platform.runtime.config

object CoreConfig {
    val LOCALHOST: String = "127.0.0.1"

    val LOCAL_SOCKS_PORT: Int = 10808

    val VPN_INTERNAL_ROUTE: String = "172.20.0.0"
    val VPN_INTERNAL_PREFIX: Int = 24
    val VPN_INTERNAL_CIDR: String = "$VPN_INTERNAL_ROUTE/$VPN_INTERNAL_PREFIX"

    val INTERNAL_API_HOST: String = "172.20.0.10"
    val INTERNAL_API_PORT: Int = 3000
    val INTERNAL_SIGNALING_PORT: Int = 8080
    val INTERNAL_AUDIO_RELAY_PORT: Int = 3100

    val API_BASE_URL: String = "http://$INTERNAL_API_HOST:$INTERNAL_API_PORT"
    val SIGNALING_WS_URL: String = "ws://$INTERNAL_API_HOST:$INTERNAL_SIGNALING_PORT/ws"
}
