package com.platform.devicesync.provisioning

import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.signaling.SignalingClient

/** Opens the signaling socket with the bearer token through the SOCKS proxy, to see that it is reachable. */
class BearerSignalingProbe(
    signalingUrl: String,
    accessToken: String,
    private val userId: String,
) : ProvisioningSignalingProbe {
    private val client = SignalingClient(signalingUrl, accessToken, CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)

    override fun connect(listener: ProvisioningSignalingProbe.Listener) {
        client.connect(userId, object : SignalingClient.Listener {
            override fun onConnected() = listener.onConnected()
            override fun onMessage(text: String) = Unit
            override fun onDisconnected(code: Int, reason: String) = listener.onDisconnected(code, reason)
            override fun onError(t: Throwable, httpCode: Int?) = listener.onError(t, httpCode)
            override fun onPongReceived(seq: Int) = Unit
            override fun onPongMissed(seq: Int, consecutiveMisses: Int, lastPongAgeMs: Long) = Unit
            override fun onStaleDownlink() = Unit
        })
    }

    override fun disconnect() = client.disconnect()
}
