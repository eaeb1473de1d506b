/*
 * STAND-IN for the servers the app talks to, which cannot be had here: the HTTP API (port 3000),
 * the signaling WebSocket (port 8080, path /ws) and the audio relay (a TCP port from the
 * settings). One program with in-memory state, seeded from a settings file (stubs/server/seed.json):
 * it issues tokens, keeps the family and its slots, routes signaling between devices and pipes
 * audio between the two streams of a call. The app reaches it through the tunnel engine stand-in,
 * which maps the internal route to this machine.
 *
 * Run: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.platform.stubs.server.StandInServerKt
 */
package com.platform.stubs.server

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

fun main(args: Array<String>) {
    val server = StandInServer(File(args.getOrElse(0) { "stubs/server/seed.json" }).readText())
    server.start()
    println(server.describe())
    Thread.currentThread().join()
}

class StandInServer(seedJson: String, private val apiPort: Int = 3000, private val signalingPort: Int = 8080) {
    private val seed = Json.parseToJsonElement(seedJson).jsonObject
    private val random = SecureRandom()
    private val lock = Any()

    class Slot(val slot: Int, var name: String, var palette: String, val admin: Boolean, var bootstrapToken: String?, var tokenExpiresAt: Long) {
        var userId: String? = null
    }

    class MissedCall(val callId: String, val toUser: String, val fromUser: String, val fromSlot: Int, val timestamp: Long, var seen: Boolean = false)

    val familyId = seed.str("family_id")
    private var familyName = seed.str("family_name")
    private val planId = seed.getValue("plan_id").jsonPrimitive.int
    private var codecMode = seed.str("msap_codec_mode")
    private var sqlMode = seed.str("msap_sql_mode")
    var configVersion = 1
        private set
    val relayPort = seed.getValue("relay_port").jsonPrimitive.int
    val slots: List<Slot> = seed.getValue("slots").jsonArray.map {
        val o = it.jsonObject
        Slot(
            o.getValue("slot").jsonPrimitive.int, o.str("name"), o.str("palette"),
            o["admin"]?.jsonPrimitive?.boolean == true, o["bootstrap_token"]?.jsonPrimitive?.content,
            Long.MAX_VALUE,
        )
    }
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, Pair<String, String>>() // token -> (user, device)
    private val deactivated = HashSet<String>()
    private val missedCalls = ArrayList<MissedCall>()
    private val challenges = HashMap<String, Long>() // challenge -> expiry (s)
    private val usedChallenges = HashSet<String>()
    val reports = ConcurrentHashMap<String, String>() // report id -> decrypted JSON
    private val reportKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val reportKeyId = "key-" + hex(4)

    private val api = MockWebServer().apply { dispatcher = dispatcher { handleApi(it) } }
    private val signaling = MockWebServer().apply { dispatcher = dispatcher { handleSignaling(it) } }
    val relay = AudioRelay(relayPort)

    fun start() {
        api.start(InetAddress.getByName("127.0.0.1"), apiPort)
        signaling.start(InetAddress.getByName("127.0.0.1"), signalingPort)
        relay.start()
    }

    fun stop() {
        sockets.values.flatten().forEach { runCatching { it.close(1001, "server stopping") } }
        sockets.clear()
        runCatching { api.shutdown() }
        runCatching { signaling.shutdown() }
        relay.stop()
    }

    fun describe(): String = buildString {
        append("Stand-in servers: API 127.0.0.1:$apiPort, signaling 127.0.0.1:$signalingPort/ws, audio relay 127.0.0.1:$relayPort\n")
        append("Family $familyId \"$familyName\"\n")
        slots.forEach { append("  slot ${it.slot} ${it.name}${if (it.admin) " (admin)" else ""}: bootstrap token ${it.bootstrapToken ?: "-"}\n") }
    }

    // ---------------------------------------------------------------- HTTP API

    private fun handleApi(req: RecordedRequest): MockResponse = synchronized(lock) {
        val path = req.path.orEmpty().substringBefore('?')
        val body = req.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        when {
            req.method == "POST" && path == "/provision/exchange" -> exchange(body)
            req.method == "POST" && path == "/auth/refresh" -> refresh(body)
            req.method == "GET" && path == "/debug-report/pubkey" -> ok(buildJsonObject {
                put("ok", true); put("key_id", reportKeyId)
                put("public_key_pem", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(reportKeys.public.encoded) + "\n-----END PUBLIC KEY-----\n")
            })
            req.method == "GET" && path == "/version.json" -> ok(seed.getValue("version").jsonObject)
            req.method == "GET" && path == "/probe.bin" -> probe(req.getHeader("Range"))
            req.method == "POST" && path == "/web/auth/challenge" -> newChallenge()
            else -> {
                val user = bearerUser(req) ?: return@synchronized error(401, if (bearerDeactivated(req)) "device_deactivated" else "unauthorized")
                authed(req.method.orEmpty(), path, body, user)
            }
        }
    }

    private fun authed(method: String, path: String, body: JsonObject, user: String): MockResponse = when {
        method == "GET" && path == "/family/ui-config" -> ok(uiConfig(user))
        method == "GET" && path == "/web/family/summary" -> ok(summary())
        method == "PATCH" && path == "/web/family/ui-config" -> saveUiConfig(user, body)
        method == "POST" && path == "/web/family/invite" -> qr(user, body.getValue("target_slot").jsonPrimitive.int, reprovision = false)
        method == "POST" && path == "/web/family/reprovision" -> qr(user, body.getValue("target_slot").jsonPrimitive.int, reprovision = true)
        method == "POST" && path == "/web/auth/verify" -> verifyChallenge(body.str("challenge"))
        method == "GET" && path == "/calls/missed" -> ok(buildJsonObject {
            putJsonArray("missed_calls") {
                missedCalls.filter { it.toUser == user }.forEach { m ->
                    add(buildJsonObject {
                        put("call_id", m.callId); put("from_user_id", m.fromUser); put("from_slot", m.fromSlot)
                        put("timestamp", m.timestamp); put("seen", m.seen)
                    })
                }
            }
        })
        method == "POST" && path.startsWith("/calls/missed/") && path.endsWith("/seen") -> {
            val callId = path.removePrefix("/calls/missed/").removeSuffix("/seen")
            val call = missedCalls.firstOrNull { it.callId == callId && it.toUser == user }
            if (call == null) error(404, "not_found") else { call.seen = true; ok(buildJsonObject { put("ok", true) }) }
        }
        method == "POST" && path == "/debug-report" -> debugReport(body)
        method == "GET" && path == "/entrypoints" -> ok(buildJsonObject {
            put("entrypoints", seed.getValue("entries"))
            put("routing_policy", seed.getValue("routing_policy"))
            put("flp_policy", seed.getValue("flp_policy"))
        })
        else -> error(404, "not_found")
    }

    private fun exchange(body: JsonObject): MockResponse {
        val token = body.str("token")
        val slot = slots.firstOrNull { it.bootstrapToken == token && token.isNotBlank() }
            ?: return error(403, "invalid_token")
        if (System.currentTimeMillis() > slot.tokenExpiresAt) return error(403, "token_expired")
        val userId = "u-" + hex(6)
        slot.userId = userId
        slot.bootstrapToken = null
        val (access, refresh) = issueTokens(userId, body.str("device_id"))
        return ok(buildJsonObject {
            putJsonObject("user") { put("id", userId); put("family_id", familyId); put("slot_index", slot.slot); put("role", if (slot.admin) "admin" else "member") }
            putJsonObject("auth") { put("access_token", access); put("expires_in", 3600); put("refresh_token", refresh); put("refresh_token_expires_in", 604800) }
            putJsonObject("network") {
                put("signaling_url", "ws://172.20.0.10:$signalingPort/ws")
                putJsonObject("continuation") {
                    seed.getValue("continuation").jsonObject.forEach { (key, value) -> put(key, value) }
                    put("flp_v3_psk", hex(16))
                }
            }
        })
    }

    private fun refresh(body: JsonObject): MockResponse {
        val (user, device) = refreshTokens[body.str("refresh_token")] ?: return error(401, "invalid_refresh_token")
        if (device != body.str("device_id") || user in deactivated) return error(401, "invalid_refresh_token")
        val access = "at-" + hex(16)
        accessTokens[access] = user
        return ok(buildJsonObject { put("ok", true); put("access_token", access); put("expires_in", 3600) })
    }

    /** Issues an access and a refresh token for a user. */
    fun issueTokens(userId: String, deviceId: String): Pair<String, String> = synchronized(lock) {
        val access = "at-" + hex(16)
        val refresh = "rt-" + hex(16)
        accessTokens[access] = userId
        refreshTokens[refresh] = userId to deviceId
        access to refresh
    }

    private fun uiConfig(user: String) = buildJsonObject {
        put("version", configVersion); put("family_name", familyName)
        put("msap_codec_mode", codecMode); put("msap_sql_mode", sqlMode)
        putJsonArray("members") {
            slots.filter { it.userId != null }.forEach { s ->
                add(buildJsonObject {
                    put("slot", s.slot); put("user_id", s.userId); put("name", s.name)
                    put("palette", s.palette); put("is_current_user", s.userId == user)
                })
            }
        }
    }

    private fun summary() = buildJsonObject {
        putJsonObject("family") {
            put("id", familyId); put("name", familyName); put("plan_id", planId); put("plan_name", seed.str("plan_name"))
            put("member_limit", seed.getValue("member_limit").jsonPrimitive.int); put("config_version", configVersion)
            put("msap_codec_mode", codecMode); put("msap_sql_mode", sqlMode)
        }
        putJsonArray("slots") {
            slots.forEach { s ->
                add(buildJsonObject {
                    // A free slot still carries an id (the app skips slots without one).
                    put("slot", s.slot); put("user_id", s.userId ?: "free-slot-${s.slot}"); put("name", s.name)
                    put("is_claimed", s.userId != null); put("is_admin", s.admin)
                })
            }
        }
        put("billing", seed.getValue("billing"))
    }

    private fun isAdmin(user: String) = slots.any { it.userId == user && it.admin }

    private fun saveUiConfig(user: String, body: JsonObject): MockResponse {
        if (!isAdmin(user)) return error(403, "admin_required")
        if (body.getValue("base_version").jsonPrimitive.int != configVersion) return error(409, "config_conflict")
        body["msap_codec_mode"]?.jsonPrimitive?.content?.let { codecMode = it }
        body["msap_sql_mode"]?.jsonPrimitive?.content?.let { sqlMode = it }
        body["slots"]?.jsonArray?.forEach { e ->
            val o = e.jsonObject
            val s = slots.firstOrNull { it.slot == o.getValue("slot").jsonPrimitive.int } ?: return error(400, "unknown_slot")
            o["display_name"]?.jsonPrimitive?.content?.let { s.name = it }
            o["palette"]?.jsonPrimitive?.content?.let { s.palette = it }
        }
        configVersion += 1
        return ok(buildJsonObject { put("new_version", configVersion); put("android_priority_applied", body["client_source"]?.jsonPrimitive?.content == "android_app") })
    }

    private fun qr(user: String, slotNumber: Int, reprovision: Boolean): MockResponse {
        if (!isAdmin(user)) return error(403, "admin_required")
        val slot = slots.firstOrNull { it.slot == slotNumber } ?: return error(404, "not_found")
        val now = System.currentTimeMillis()
        if (reprovision) {
            val old = slot.userId ?: return error(409, "slot_not_claimed")
            if (slot.admin && planId != 99) return error(403, "admin_slot_reprovision_forbidden")
            // Its tokens stay known, so the old device is told device_deactivated, not unauthorized.
            deactivated += old
            slot.userId = null
        } else {
            if (slot.userId != null) return error(409, "no_free_slots")
            if (slot.bootstrapToken != null && now < slot.tokenExpiresAt) return error(409, "active_invite_exists")
        }
        val token = hex(4).uppercase() + hex(4).uppercase()
        slot.bootstrapToken = token
        slot.tokenExpiresAt = now + 24 * 3600 * 1000L
        val payload = buildJsonObject {
            put("v", 3); put("t", token); put("exp", slot.tokenExpiresAt / 1000)
            put("b", JsonArray(seed.getValue("entries").jsonArray.map { e ->
                val o = e.jsonObject
                JsonPrimitive("${o.str("transport")}://${o.str("host")}:${o.getValue("port").jsonPrimitive.int}")
            }))
        }
        return ok(buildJsonObject {
            put("target_slot", slotNumber)
            put("qr_data", Base64.getEncoder().encodeToString(qrPng(payload.toString())))
            put("token_display", token.chunked(4).joinToString("-"))
            put("expires_at", Instant.ofEpochMilli(slot.tokenExpiresAt).toString().let { if (it.contains('.')) it else it.removeSuffix("Z") + ".000Z" })
        })
    }

    private fun newChallenge(): MockResponse {
        val challenge = "ch_" + hex(8)
        val exp = System.currentTimeMillis() / 1000 + 120
        challenges[challenge] = exp
        return ok(buildJsonObject { put("action", "web_login"); put("challenge", challenge); put("exp", exp) })
    }

    private fun verifyChallenge(challenge: String): MockResponse {
        val exp = challenges[challenge] ?: return error(400, "invalid_challenge")
        if (challenge in usedChallenges) return error(400, "invalid_challenge")
        if (System.currentTimeMillis() / 1000 > exp) return error(410, "qr_expired")
        usedChallenges += challenge
        return ok(buildJsonObject { put("ok", true) })
    }

    /** Whether a web-login challenge was approved by a device. */
    fun isChallengeApproved(challenge: String): Boolean = synchronized(lock) { challenge in usedChallenges }

    private fun debugReport(body: JsonObject): MockResponse {
        if (body.str("key_id") != reportKeyId) return error(400, "unknown_key")
        val envelope = Json.parseToJsonElement(String(Base64.getDecoder().decode(body.str("encrypted_payload")))).jsonObject
        val wrapped = Base64.getDecoder().decode(envelope.str("rsa_encrypted_key_b64"))
        // Android's OAEP uses SHA-256 for MGF1 too; the desktop JDK defaults MGF1 to SHA-1.
        val aesKey = listOf(MGF1ParameterSpec.SHA256, MGF1ParameterSpec.SHA1).firstNotNullOfOrNull { mgf ->
            runCatching {
                Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                    init(Cipher.DECRYPT_MODE, reportKeys.private, OAEPParameterSpec("SHA-256", "MGF1", mgf, PSource.PSpecified.DEFAULT))
                }.doFinal(wrapped)
            }.getOrNull()
        } ?: return error(400, "undecryptable")
        val plain = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, Base64.getDecoder().decode(envelope.str("iv_b64"))))
        }.doFinal(Base64.getDecoder().decode(envelope.str("ciphertext_b64")))
        val report = String(plain)
        val id = Json.parseToJsonElement(report).jsonObject["report_id"]?.jsonPrimitive?.content ?: ("dr_" + hex(8))
        reports[id] = report
        return ok(buildJsonObject { put("ok", true); put("report_id", id) })
    }

    private fun probe(range: String?): MockResponse {
        val data = ByteArray(PROBE_BYTES) { (it * 31).toByte() }
        val end = range?.let { Regex("bytes=0-(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
        return if (end == null) {
            MockResponse().setResponseCode(200).setBody(okio.Buffer().write(data))
        } else {
            val last = minOf(end, data.size - 1)
            MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-$last/${data.size}")
                .setBody(okio.Buffer().write(data, 0, last + 1))
        }
    }

    private fun bearerToken(req: RecordedRequest) = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun bearerUser(req: RecordedRequest): String? = accessTokens[bearerToken(req)]?.takeIf { it !in deactivated }
    private fun bearerDeactivated(req: RecordedRequest): Boolean = synchronized(lock) {
        val token = bearerToken(req) ?: return false
        refreshTokens[token]?.first in deactivated || accessTokens[token] in deactivated
    }

    // ---------------------------------------------------------------- signaling

    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val busy = ConcurrentHashMap.newKeySet<String>()
    private val pendingCalls = ConcurrentHashMap<String, Triple<String, String, Boolean>>() // callId -> (caller, callee, answered)

    private fun handleSignaling(req: RecordedRequest): MockResponse {
        if (req.path?.substringBefore('?') != "/ws") return error(404, "not_found")
        val user = synchronized(lock) { bearerUser(req) } ?: return error(401, "unauthorized")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val first = sockets.computeIfAbsent(user) { ConcurrentHashMap.newKeySet() }.let { set -> set.add(webSocket); set.size == 1 }
                sockets.keys.filter { it != user }.forEach { other -> webSocket.send(presence(other).toString()) }
                if (first) broadcastPresence(user)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onSignal(user, webSocket, text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(user, webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(user, webSocket)
        })
    }

    private fun gone(user: String, webSocket: WebSocket) {
        val set = sockets[user] ?: return
        if (set.remove(webSocket) && set.isEmpty()) {
            sockets.remove(user)
            broadcastPresence(user)
        }
    }

    private fun presence(user: String) = buildJsonObject {
        put("type", "presence"); put("user_id", user)
        put("status", if (sockets[user].isNullOrEmpty()) "offline" else "online"); put("busy", user in busy)
    }

    private fun broadcastPresence(user: String) {
        val text = presence(user).toString()
        sockets.filterKeys { it != user }.values.flatten().forEach { it.send(text) }
    }

    private fun onSignal(user: String, webSocket: WebSocket, text: String) {
        val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = msg["type"]?.jsonPrimitive?.content
        if (type == "ping") {
            webSocket.send(buildJsonObject { put("type", "pong"); put("seq", msg["seq"]?.jsonPrimitive?.intOrNull ?: 0) }.toString())
            return
        }
        val target = (msg["to"] ?: msg["target"])?.jsonPrimitive?.content ?: return
        val callId = msg["callId"]?.jsonPrimitive?.content
        val targets = sockets[target].orEmpty()
        if (callId != null) trackCall(type, callId, user, target, delivered = targets.isNotEmpty())
        if (targets.isEmpty()) {
            webSocket.send(buildJsonObject { put("type", "undeliverable"); put("to", target); callId?.let { put("callId", it) } }.toString())
            return
        }
        val forwarded = JsonObject(msg + ("from" to JsonPrimitive(user))).toString()
        targets.forEach { it.send(forwarded) }
    }

    /** Follows invite / accept / reject / hangup / busy so that busy state and missed calls are real. */
    private fun trackCall(type: String?, callId: String, from: String, to: String, delivered: Boolean) {
        when (type) {
            "invite" -> if (delivered) pendingCalls[callId] = Triple(from, to, false) else recordMissed(callId, from, to)
            "accept" -> pendingCalls[callId]?.let { (caller, callee, _) ->
                pendingCalls[callId] = Triple(caller, callee, true)
                setBusy(caller, true); setBusy(callee, true)
            }
            "reject", "hangup", "busy" -> pendingCalls.remove(callId)?.let { (caller, callee, answered) ->
                if (answered) { setBusy(caller, false); setBusy(callee, false) } else recordMissed(callId, caller, callee)
            }
        }
    }

    private fun setBusy(user: String, value: Boolean) {
        if (if (value) busy.add(user) else busy.remove(user)) broadcastPresence(user)
    }

    private fun recordMissed(callId: String, caller: String, callee: String) = synchronized(lock) {
        val fromSlot = slots.firstOrNull { it.userId == caller }?.slot ?: return@synchronized
        missedCalls += MissedCall(callId, callee, caller, fromSlot, System.currentTimeMillis())
    }

    // ---------------------------------------------------------------- helpers

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun ok(body: JsonElement) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, error: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("error", error) }.toString())

    private fun dispatcher(handle: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            runCatching { handle(request) }.getOrElse { error(400, "bad_request") }
    }

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        const val PROBE_BYTES = 320 * 1024
    }
}

private fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()
