/*
 * Recognizes a scanned QR text as a web-login request and verifies it with the server in the
 * background. The JSON is parsed synchronously to decide whether the text is claimed. A coroutine
 * then checks the challenge, expiry and stored token before calling FamilyApiClient on the IO
 * dispatcher, throwing short error codes that webLoginErrorMessage maps to user text.
 */
package com.platform.devicesync.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.platform.devicesync.R
import com.platform.devicesync.provisioning.FamilyApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Null, unknown codes and messages from other exceptions all fall back to the generic error text.
 */
private fun webLoginErrorMessage(context: Context, code: String?): String {
    return when (code?.trim()) {
        "invalid_challenge" -> context.getString(R.string.web_login_error_invalid_qr)
        "not_provisioned" -> context.getString(R.string.web_login_error_not_provisioned)
        "qr_expired" -> context.getString(R.string.web_login_error_expired)
        else -> context.getString(R.string.web_login_error_generic)
    }
}

/**
 * If [contents] is a web_login QR payload, verify on the server and return true.
 */
fun handleWebLoginQr(
    contents: String,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    appContext: Context,
    proxyHost: String,
    proxyPort: Int,
    setStatus: ((String?) -> Unit)? = null,
    setError: ((String?) -> Unit)? = null,
    toastOnFailure: Boolean = true,
): Boolean {
    // Unparseable text, or any action other than web_login, returns false so the caller can treat
    // the QR as something else.
    val payload = try {
        val obj = JSONObject(contents.trim())
        if (obj.optString("action") != "web_login") return false
        obj
    } catch (e: Throwable) {
        return false
    }
    // Returns true right after launching, before the server answers, so results reach the caller
    // only through the callbacks and toasts.
    scope.launch {
        runCatching {
            setError?.invoke(null)
            setStatus?.invoke(appContext.getString(R.string.web_login_status_verifying))

            // A missing challenge or exp field throws a JSON exception whose message matches no
            // code, so the user sees the generic error.
            val challenge = payload.getString("challenge")
            if (!challenge.startsWith("ch_")) throw IllegalStateException("invalid_challenge")

            // exp is compared in Unix seconds: with exp 1000, a check at second 1000 passes, while
            // one at 1001 fails as qr_expired.
            val exp = payload.getLong("exp")
            val now = System.currentTimeMillis() / 1000L
            if (now > exp) throw IllegalStateException("qr_expired")

            // A missing or blank stored access_token is reported as not_provisioned before any
            // network call.
            val jwt = prefs.getString("access_token", "").orEmpty()
            if (jwt.isBlank()) throw IllegalStateException("not_provisioned")

            setStatus?.invoke(appContext.getString(R.string.web_login_status_verifying))
            Log.i("WebLogin", "Verify web_login challenge=${challenge.take(12)}")
            withContext(Dispatchers.IO) {
                FamilyApiClient(proxyHost, proxyPort).verifyWebLogin(jwt, challenge)
            }

            setStatus?.invoke(null)
            setError?.invoke(null)
            Toast.makeText(
                appContext,
                appContext.getString(R.string.web_login_success),
                Toast.LENGTH_LONG,
            ).show()
        }.onFailure { error ->
            setStatus?.invoke(null)
            val message = webLoginErrorMessage(appContext, error.message)
            setError?.invoke(message)
            Log.w("WebLogin", "Web login failed: ${error.message}", error)
            if (toastOnFailure) {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
            }
        }
    }
    return true
}
