package com.platform.devicesync

import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.ProvisioningClient
import com.platform.devicesync.signaling.SignalingClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Another family device, through its own tunnel, on the signaling stand-in, speaking the app's messages from a test. */
class FarDevice(val account: ProvisioningClient.ExchangeResult, token: String = account.accessToken) : SignalingClient.Listener {
    /**
     * Filled from the listener callbacks and drained by next and nextEvent.
     */
    val messages = LinkedBlockingQueue<String>()
    val events = LinkedBlockingQueue<String>()
    /**
     * Uses the far devices' own engine on FAR_SOCKS_PORT, not the app's SOCKS port.
     */
    val client = SignalingClient(account.signalingUrl, token, CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT)

    fun connect(): FarDevice = apply { client.connect(account.userId, this) }

    fun send(type: String, to: String, callId: String) =
        client.send(JSONObject().put("type", type).put("to", to).put("callId", callId).toString())

    /** The next message of [type], skipping others; the app's main looper runs meanwhile. */
    fun next(type: String): JSONObject {
        // Messages of other types are taken off the queue and dropped, not put back.
        var found: JSONObject? = null
        AppServices.await {
            while (found == null) {
                // An empty queue breaks out, so await sleeps and runs the looper before polling
                // again.
                val msg = JSONObject(messages.poll() ?: break)
                if (msg.optString("type") == type) found = msg
            }
            found != null
        }
        // Fails after await's default 10 s timeout if no message of this type arrived.
        return found ?: throw AssertionError("no $type message")
    }

    /**
     * Returns null if no event arrives within 10 seconds.
     */
    fun nextEvent(): String? = events.poll(10, TimeUnit.SECONDS)

    override fun onConnected() { events += "connected" }
    override fun onMessage(text: String) { messages += text }
    override fun onDisconnected(code: Int, reason: String) { events += "disconnected" }
    override fun onError(t: Throwable, httpCode: Int?) { events += "error:$httpCode" }
    override fun onPongReceived(seq: Int) { events += "pong:$seq" }
    override fun onPongMissed(seq: Int, consecutiveMisses: Int, lastPongAgeMs: Long) { events += "missed:$seq" }
    override fun onStaleDownlink() { events += "stale" }

    companion object {
        /**
         * Slot N redeems the bootstrap token "boot-slot-N". A token is accepted only once, so a
         * second provision of the same slot fails.
         */
        fun provision(slot: Int) = ProvisioningClient(CoreConfig.LOCALHOST, StandIns.FAR_SOCKS_PORT)
            .exchangeViaSocks("boot-slot-$slot", "device-$slot")
    }
}
