/*
 * Wraps the family, web-cabinet and missed-call HTTP endpoints behind blocking methods. All of
 * them share one OkHttpClient that routes through a SOCKS proxy. Most methods build an
 * authenticated request with requestBuilder and run it synchronously with execute(). On a non-2xx
 * reply they throw ApiException via parseApiError; fetchMissedCalls and markMissedCallAsSeen
 * instead return an empty list or false. Successful bodies are parsed with org.json into the
 * nested data classes, and MalformedResponseException is thrown when required fields are absent.
 * Network failures and bodies that are not a JSON object reach the caller as IOException or
 * JSONException.
 */
package com.platform.devicesync.provisioning

import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.repository.MissedCall
import com.platform.devicesync.ui.theme.PaletteColors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Клиент устройства для (пути относительно apiBaseUrl):
 * - GET  family/ui-config     → [UiConfig]
 * - GET  web/family/summary   → [FamilySummary]
 * - PATCH web/family/ui-config → [CabinetSaveResult]
 * - POST web/family/invite       → [CabinetQrPayload]
 * - POST web/family/reprovision  → [CabinetQrPayload]
 * - GET  calls/missed      → [List] of [MissedCall]
 * - POST calls/missed/{call_id}/seen → boolean
 */
class FamilyApiClient(
    proxyHost: String,
    proxyPort: Int,
    private val apiBaseUrl: String = CoreConfig.API_BASE_URL,
) {
    /**
     * The single client for every call is built once per FamilyApiClient. Connect, read and write
     * are each limited to 10 seconds, and a timeout or proxy failure is thrown from execute() as
     * an IOException.
     */
    private val http = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * A member is built from one ui-config entry, and only when that entry has slot > 0 and a
     * non-blank user id. The nullable text fields are null when missing or blank.
     */
    data class Member(
        val slot: Int,
        val userId: String,
        val name: String?,
        val palette: String? = null,
        val isCurrentUser: Boolean = false,
        val paletteColors: PaletteColors? = null,
    )

    /**
     * The version can be 0 even though the key is present, because fetchUiConfig reads it with
     * optInt and a default of 0.
     */
    data class UiConfig(
        val version: Int,
        val familyName: String?,
        val msapCodecMode: String?,
        val msapSqlMode: String?,
        val members: List<Member>,
    )

    /**
     * Entries come only from slots with slot > 0 and a non-blank user_id/userId; name is "" when
     * absent.
     */
    data class FamilySlotSummary(
        val slot: Int,
        val userId: String,
        val name: String,
        val isClaimed: Boolean,
        val isAdmin: Boolean,
    )

    /**
     * status and provider fall back to "manual" when blank, so only currentPeriodEnd can be null.
     */
    data class FamilyBillingSummary(
        val status: String,
        val provider: String,
        val currentPeriodEnd: String?,
    )

    /**
     * The integer fields default to 0, the modes default to "3k" and "aggressive", and billing is
     * null when the response has no billing object.
     */
    data class FamilySummary(
        val id: String,
        val name: String,
        val planId: Int,
        val planName: String,
        val memberLimit: Int,
        val configVersion: Int,
        val msapCodecMode: String,
        val msapSqlMode: String,
        val slots: List<FamilySlotSummary>,
        val billing: FamilyBillingSummary?,
    )

    /**
     * A null displayName or palette is left out of the PATCH body.
     */
    data class CabinetSlotUpdate(
        val slot: Int,
        val displayName: String? = null,
        val palette: String? = null,
    )

    /**
     * baseVersion is sent as base_version.
     */
    data class CabinetSaveRequest(
        val baseVersion: Int,
        val msapCodecMode: String,
        val msapSqlMode: String,
        val slots: List<CabinetSlotUpdate>,
    )

    /**
     * newVersion is 0 and priorityApplied is false when the response lacks new_version or
     * android_priority_applied.
     */
    data class CabinetSaveResult(
        val newVersion: Int,
        val priorityApplied: Boolean,
    )

    /**
     * qrDataBase64 holds qr_data exactly as returned; it and expiresAt are guaranteed non-blank by
     * postCabinetQr.
     */
    data class CabinetQrPayload(
        val targetSlot: Int,
        val qrDataBase64: String,
        val tokenDisplay: String,
        val expiresAt: String,
    )

    /**
     * Ошибка API: HTTP-код и поле `error` из тела ответа, если оно есть.
     * Без явного message используется `error`, иначе `http_<код>`.
     */
    class ApiException(
        val statusCode: Int,
        val errorCode: String? = null,
        message: String = errorCode ?: "http_$statusCode",
    ) : IllegalStateException(message)

    /**
     * Успешный ответ, в котором нет обязательных полей.
     */
    class MalformedResponseException(message: String) : IllegalStateException(message)

    /**
     * optString yields "" for a missing key, so a missing or whitespace-only value becomes null
     * here.
     */
    private fun JSONObject.optNonBlank(key: String): String? =
        optString(key).takeIf { it.isNotBlank() }

    /**
     * The body is parsed leniently. For example, a 404 with an HTML body fails to parse, so
     * errorCode is null and the message is "http_404"; {"error":""} gives the same result.
     */
    private fun parseApiError(code: Int, body: String): ApiException {
        val errorCode = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return ApiException(code, errorCode?.takeIf { it.isNotBlank() })
    }

    /**
     * Leading slashes are trimmed and the rest is split on "/" into segments after apiBaseUrl's
     * path, so "/family/ui-config" and "family/ui-config" both add two segments. toHttpUrl throws
     * IllegalArgumentException if apiBaseUrl is not a valid http(s) URL.
     */
    private fun requestBuilder(path: String, accessToken: String): Request.Builder =
        Request.Builder()
            .url(
                apiBaseUrl.toHttpUrl().newBuilder()
                    .addEncodedPathSegments(path.trimStart('/'))
                    .build(),
            )
            .header("Authorization", "Bearer $accessToken")

    /**
     * This is a blocking call. It throws IllegalStateException("device_deactivated"),
     * ApiException, MalformedResponseException, JSONException or IOException.
     */
    fun fetchUiConfig(accessToken: String): UiConfig {
        val req = requestBuilder("family/ui-config", accessToken).get().build()

        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val code = resp.code
                val body = resp.body?.string().orEmpty()
                // 401 с `{"error":"device_deactivated"}` — устройство
                // деактивировано; бросаем отдельный маркер вместо ApiException.
                if (code == 401) {
                    // ApiException also extends IllegalStateException, so a caller that catches
                    // IllegalStateException gets both and has to tell them apart by type or
                    // message.
                    val errCode = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
                    if (errCode == "device_deactivated") {
                        throw IllegalStateException("device_deactivated")
                    }
                }
                throw parseApiError(code, body)
            }
            // The body is read only on the success path; the error path above consumed its own
            // copy before throwing.
            val body = resp.body?.string().orEmpty()
            // This throws JSONException when the body is empty or not a JSON object.
            val json = JSONObject(body)

            val membersArr = json.optJSONArray("members")
            // Без обязательных полей (version + members) явно бросаем
            // `family_ui_malformed` вместо пустой конфигурации.
            if (!json.has("version") || membersArr == null) {
                throw MalformedResponseException("family_ui_malformed")
            }
            val members = buildList {
                for (i in 0 until membersArr.length()) {
                    // Non-object array entries are skipped instead of failing the whole config.
                    val item = membersArr.optJSONObject(i) ?: continue
                    val slot = item.optInt("slot", 0)
                    // Snake case, camel case and "uid" are tried in that order, and the first
                    // non-blank value wins.
                    val userId = item.optString("user_id")
                        .ifBlank { item.optString("userId") }
                        .ifBlank { item.optString("uid") }
                    // An entry with a missing or zero slot, or no usable id, is dropped silently,
                    // so members can be shorter than the array.
                    if (slot <= 0 || userId.isBlank()) continue
                    val name = item.optNonBlank("name")
                    val palette = item.optNonBlank("palette")
                    // When is_current_user is present, it decides alone, even if it is not a
                    // boolean (then it is false), and isCurrentUser is never consulted.
                    val isCurrent = when {
                        item.has("is_current_user") -> item.optBoolean("is_current_user", false)
                        item.has("isCurrentUser") -> item.optBoolean("isCurrentUser", false)
                        else -> false
                    }
                    // Colors are read only when palette_colors is a JSON object; each color is
                    // passed as null when missing or blank.
                    val paletteColors = item.optJSONObject("palette_colors")?.let { colorsObj ->
                        PaletteColors.fromHex(
                            background = colorsObj.optNonBlank("background"),
                            primary = colorsObj.optNonBlank("primary"),
                            success = colorsObj.optNonBlank("success"),
                            danger = colorsObj.optNonBlank("danger"),
                            textPrimary = colorsObj.optNonBlank("text_primary"),
                            surface = colorsObj.optNonBlank("surface"),
                            onPrimary = colorsObj.optNonBlank("on_primary"),
                            onSuccess = colorsObj.optNonBlank("on_success"),
                            onDanger = colorsObj.optNonBlank("on_danger"),
                            onBackground = colorsObj.optNonBlank("on_background"),
                        )
                    }
                    add(
                        Member(
                            slot = slot,
                            userId = userId,
                            name = name,
                            palette = palette,
                            isCurrentUser = isCurrent,
                            paletteColors = paletteColors,
                        ),
                    )
                }
            }

            // has("version") was checked above, but a non-numeric version still comes out as 0
            // here.
            return UiConfig(
                version = json.optInt("version", 0),
                familyName = json.optNonBlank("family_name"),
                msapCodecMode = json.optNonBlank("msap_codec_mode"),
                msapSqlMode = json.optNonBlank("msap_sql_mode"),
                members = members,
            )
        }
    }

    /**
     * user_id первого участника из ui-config, который не является
     * текущим пользователем, или null.
     */
    fun fetchPeerUserId(accessToken: String, myUserId: String): String? =
        fetchUiConfig(accessToken)
            .members
            .firstOrNull { it.userId != myUserId }
            ?.userId

    /**
     * Проверяет по web/family/summary, отмечен ли слот с [myUserId]
     * как админский. Пустой токен или user_id — false.
     */
    fun fetchIsFamilyAdmin(accessToken: String, myUserId: String): Boolean {
        // Blank credentials return false without any network request.
        if (accessToken.isBlank()) return false
        if (myUserId.isBlank()) return false
        val req = requestBuilder("web/family/summary", accessToken).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw parseApiError(resp.code, resp.body?.string().orEmpty())
            }
            val body = resp.body?.string().orEmpty()
            // Unlike fetchFamilySummary, a missing slots array means "not admin" instead of an
            // exception.
            val slots = JSONObject(body).optJSONArray("slots") ?: return false
            for (i in 0 until slots.length()) {
                // The first slot whose id matches decides; later duplicates are ignored.
                val slot = slots.optJSONObject(i) ?: continue
                val userId = slot.optString("user_id")
                    .ifBlank { slot.optString("userId") }
                    .ifBlank { slot.optString("uid") }
                if (userId != myUserId) continue
                // is_admin wins whenever it is present, and isAdmin is used only as its default.
                // So {"isAdmin":true} gives true, while {"is_admin":false,"isAdmin":true} gives
                // false.
                return slot.optBoolean(
                    "is_admin",
                    slot.optBoolean("isAdmin", false),
                )
            }
            return false
        }
    }

    /**
     * Подтверждает веб-вход: POST web/auth/verify с телом
     * `{"challenge":"..."}` от имени владельца [accessToken].
     */
    fun verifyWebLogin(accessToken: String, challenge: String) {
        // Both checks run before any request is built, so blank input never reaches the server.
        if (accessToken.isBlank()) throw IllegalArgumentException("missing_access_token")
        if (challenge.isBlank()) throw IllegalArgumentException("missing_challenge")
        // JSONObject.quote adds the surrounding quotes and escapes the challenge, so a value such
        // as a"b becomes "a\"b".
        val body = "{\"challenge\":${JSONObject.quote(challenge)}}"
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = requestBuilder("web/auth/verify", accessToken)
            .post(body)
            .build()
        // A 2xx reply is the only success signal; its body is not read.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val errBody = resp.body?.string().orEmpty()
                throw parseApiError(resp.code, errBody)
            }
        }
    }

    // Сводка по семье из web/family/summary: семья, слоты и биллинг.
    fun fetchFamilySummary(accessToken: String): FamilySummary {
        val req = requestBuilder("web/family/summary", accessToken).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw parseApiError(resp.code, resp.body?.string().orEmpty())
            }
            // Both required blocks are checked before anything else is parsed, so a reply without
            // family or slots fails fast.
            val root = JSONObject(resp.body?.string().orEmpty())
            val family = root.optJSONObject("family")
                ?: throw MalformedResponseException("family_summary_missing_family")
            val slotsArr = root.optJSONArray("slots")
                ?: throw MalformedResponseException("family_summary_missing_slots")
            val slots = (0 until slotsArr.length()).mapNotNull { i ->
                val s = slotsArr.optJSONObject(i) ?: return@mapNotNull null
                val slot = s.optInt("slot", 0)
                // Unlike fetchIsFamilyAdmin, "uid" is not accepted here, so a slot carrying only
                // uid is dropped.
                val userId = s.optString("user_id").ifBlank { s.optString("userId") }
                if (slot <= 0 || userId.isBlank()) return@mapNotNull null
                FamilySlotSummary(
                    slot = slot,
                    userId = userId,
                    name = s.optString("name"),
                    isClaimed = s.optBoolean("is_claimed", false),
                    isAdmin = s.optBoolean("is_admin", false),
                )
            }
            // Billing is optional; an absent object yields null rather than an exception.
            val billing = root.optJSONObject("billing")?.let { b ->
                FamilyBillingSummary(
                    status = b.optString("status").ifBlank { "manual" },
                    provider = b.optString("provider").ifBlank { "manual" },
                    currentPeriodEnd = b.optNonBlank("current_period_end"),
                )
            }
            return FamilySummary(
                id = family.optString("id"),
                name = family.optString("name"),
                planId = family.optInt("plan_id", 0),
                planName = family.optString("plan_name"),
                memberLimit = family.optInt("member_limit", 0),
                configVersion = family.optInt("config_version", 0),
                msapCodecMode = family.optString("msap_codec_mode").ifBlank { "3k" },
                msapSqlMode = family.optString("msap_sql_mode").ifBlank { "aggressive" },
                slots = slots,
                billing = billing,
            )
        }
    }

    // PATCH web/family/ui-config с `base_version`. displayName/palette,
    // равные null, в запрос не попадают.
    fun saveFamilyCabinet(accessToken: String, request: CabinetSaveRequest): CabinetSaveResult {
        // Собираем JSON вручную.
        val slotsJson = request.slots.joinToString(",") { s ->
            buildString {
                // The JSON is assembled by hand; for example, CabinetSlotUpdate(2, "Kitchen",
                // null) becomes {"slot":2,"display_name":"Kitchen"}.
                append("{\"slot\":${s.slot}")
                s.displayName?.let { append(",\"display_name\":${JSONObject.quote(it)}") }
                s.palette?.let { append(",\"palette\":${JSONObject.quote(it)}") }
                append("}")
            }
        }
        // client_source and msap_rotation_enabled=true are sent with every save, regardless of the
        // request contents.
        val body = buildString {
            append("{\"client_source\":\"android_app\",")
            append("\"base_version\":${request.baseVersion},")
            append("\"msap_codec_mode\":${JSONObject.quote(request.msapCodecMode)},")
            append("\"msap_sql_mode\":${JSONObject.quote(request.msapSqlMode)},")
            append("\"msap_rotation_enabled\":true,")
            append("\"slots\":[$slotsJson]")
            append("}")
        }
        val req = requestBuilder("web/family/ui-config", accessToken)
            .patch(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // The body is read before the status check, so the same text serves both the error parser
        // and the success parser.
        http.newCall(req).execute().use { resp ->
            val bodyText = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw parseApiError(resp.code, bodyText)
            }
            val json = JSONObject(bodyText)
            return CabinetSaveResult(
                newVersion = json.optInt("new_version", 0),
                priorityApplied = json.optBoolean("android_priority_applied", false),
            )
        }
    }

    // Invite и reprovision разбираются одинаково (target_slot + qr_data +
    // token_display + expires_at); разница только в URL.
    private fun postCabinetQr(
        accessToken: String,
        targetSlot: Int,
        reprovision: Boolean,
    ): CabinetQrPayload {
        // The reprovision flag selects the endpoint; the request body and the response handling
        // are the same for both.
        val path = if (reprovision) "web/family/reprovision" else "web/family/invite"
        val body = "{\"target_slot\":$targetSlot}"
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = requestBuilder(path, accessToken).post(body).build()
        http.newCall(req).execute().use { resp ->
            val bodyText = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw parseApiError(resp.code, bodyText)
            }
            val json = JSONObject(bodyText)
            val qrData = json.optString("qr_data")
            val expiresAt = json.optString("expires_at")
            // qr_data and expires_at are required, while token_display may be "".
            if (qrData.isBlank() || expiresAt.isBlank()) {
                throw MalformedResponseException("cabinet_qr_malformed")
            }
            // When the reply omits target_slot, the requested slot is echoed back.
            return CabinetQrPayload(
                targetSlot = json.optInt("target_slot", targetSlot),
                qrDataBase64 = qrData,
                tokenDisplay = json.optString("token_display"),
                expiresAt = expiresAt,
            )
        }
    }

    /**
     * This is a blocking POST to web/family/invite; it throws ApiException or
     * MalformedResponseException on a bad reply.
     */
    fun createInvite(accessToken: String, targetSlot: Int): CabinetQrPayload =
        postCabinetQr(accessToken, targetSlot, reprovision = false)

    /**
     * This makes the same call as createInvite but against web/family/reprovision.
     */
    fun reprovision(accessToken: String, targetSlot: Int): CabinetQrPayload =
        postCabinetQr(accessToken, targetSlot, reprovision = true)

    fun fetchMissedCalls(accessToken: String): List<MissedCall> {
        // A blank token returns an empty list without a request.
        if (accessToken.isBlank()) return emptyList()
        // This request does not go through requestBuilder, so "/calls/missed" is appended to the
        // apiBaseUrl text as is.
        val req = Request.Builder()
            .url("$apiBaseUrl/calls/missed")
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val root = JSONObject(resp.body?.string().orEmpty())
            val arr = root.optJSONArray("missed_calls") ?: return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    // An entry needs a non-blank call_id, a non-blank from_user_id and from_slot >
                    // 0, otherwise it is skipped; timestamp defaults to 0 and seen defaults to
                    // false.
                    val item = arr.optJSONObject(i) ?: continue
                    val callId = item.optString("call_id")
                    if (callId.isBlank()) continue
                    val fromUserId = item.optString("from_user_id")
                    if (fromUserId.isBlank()) continue
                    val fromSlot = item.optInt("from_slot", 0)
                    val timestamp = item.optLong("timestamp", 0)
                    val seen = item.optBoolean("seen", false)
                    if (fromSlot <= 0) continue
                    add(MissedCall(callId, fromUserId, fromSlot, timestamp, seen))
                }
            }
        }
    }

    @Throws(IOException::class)
    fun markMissedCallAsSeen(accessToken: String, callId: String): Boolean {
        // Blank input returns false without a request, so false can mean either "not sent" or
        // "server refused".
        if (accessToken.isBlank() || callId.isBlank()) return false
        // The POST carries an empty body, and callId is placed into the URL path unencoded.
        val req = Request.Builder()
            .url("$apiBaseUrl/calls/missed/$callId/seen")
            .post("".toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $accessToken")
            .build()
        // Only the status is checked; the response body is ignored.
        http.newCall(req).execute().use { resp ->
            return resp.isSuccessful
        }
    }
}
