package com.platform.devicesync.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.VpnAwaiter
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the version manifest (`version.json`) served from the API through the local
 * SOCKS proxy, and reports whether this app or its runtime should be updated.
 *
 * The manifest is only fetched once the VPN is ready (bounded by [VPN_READY_TIMEOUT_MS]),
 * and fetches are rate-limited by [COOLDOWN_MS]; in between, the last cached manifest is
 * used.
 */
class UpdateChecker(
    private val context: Context,
    proxyHost: String = CoreConfig.LOCALHOST,
    proxyPort: Int = CoreConfig.LOCAL_SOCKS_PORT,
    private val apiBaseUrl: String = CoreConfig.API_BASE_URL,
    private val runtimePackageName: String = "com.platform.runtime"
) {
    private val http = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    private val prefs: SharedPreferences =
        context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)

    /**
     * Runs one update check. Returns an [UpdateStatus] carrying the latest available
     * component(s), or null when there is nothing newer / no info.
     */
    suspend fun checkForUpdates(): UpdateStatus? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val appVer = currentVersionCode(context.packageName)
        val runtimeVer = currentVersionCode(runtimePackageName)
        // A stored 0 means no minimum has been cached yet, and the check below skips it.
        val cachedAppMin = prefs.getInt(KEY_CACHED_APP_MIN_SUPPORTED, 0)
        val cachedRuntimeMin = prefs.getInt(KEY_CACHED_RUNTIME_MIN_SUPPORTED, 0)
        val cachedPage = prefs.getString(KEY_CACHED_DOWNLOAD_PAGE, "")
            ?.takeIf { it.isNotBlank() } ?: CoreConfig.DEFAULT_DOWNLOAD_PAGE

        // If the installed app or runtime is below the cached minimum supported version,
        // report a required update. This takes precedence over the dismissal cooldown.
        if (cachedAppMin > 0 && appVer < cachedAppMin ||
            (runtimeVer > 0 && cachedRuntimeMin > 0 && runtimeVer < cachedRuntimeMin)
        ) {
            return@withContext UpdateStatus(
                hasUpdate = true,
                isRequired = true,
                app = null,
                runtime = null,
                downloadPage = cachedPage
            )
        }

        // Rate limit: a previous prompt was dismissed recently.
        if (now - prefs.getLong(KEY_LAST_DISMISS_AT, 0L) < COOLDOWN_MS) {
            return@withContext null
        }

        // Serve a cached manifest first; it may already show an update without
        // touching the network.
        val cached = readCachedManifest()
        // A cached manifest that shows an update is returned even when the fetch cooldown has
        // expired. A newer manifest is therefore only fetched once the cached one no longer shows
        // an update.
        if (cached != null) {
            val status = computeStatus(cached, appVer, runtimeVer)
            if (status.hasUpdate) return@withContext status
        }

        val lastFetch = prefs.getLong(KEY_LAST_FETCH_AT, 0L)
        // With no cached manifest, for example when it fails to parse, the fetch cooldown is
        // ignored and a fetch is attempted.
        if (cached != null && now - lastFetch < COOLDOWN_MS) {
            return@withContext null // fresh cache, no update pending
        }

        // The fetch goes through the tunnel. Bound the wait; on timeout, skip.
        val ready = runCatching {
            VpnAwaiter.awaitReady(context.applicationContext, VPN_READY_TIMEOUT_MS)
        }.getOrDefault(false)
        if (!ready) return@withContext null
        // The tunnel can report ready before the local SOCKS listener accepts connections, so this
        // probe runs as well. It polls every 250 ms, with each attempt bounded by
        // SOCKS_TIMEOUT_MS, for up to 10 s.
        if (!awaitSocksReady(10_000L)) return@withContext null

        // Any network, HTTP or JSON failure yields null. The fetch timestamp is not advanced, so
        // the next call retries.
        val fetched = runCatching { fetchManifest() }.getOrNull() ?: return@withContext null
        cacheManifest(fetched, now)
        // The fetch time is stored even when the manifest shows no update, which suppresses
        // refetching for COOLDOWN_MS.
        prefs.edit().putLong(KEY_LAST_FETCH_AT, now).apply()

        val status = computeStatus(fetched, appVer, runtimeVer)
        // Remember the minimum supported versions so the check at the top of this method
        // can report a required update without a fetch.
        if (status.isRequired) {
            // The cached minimums are only written when an update is required. They are never
            // cleared here, so a required status persists until the installed versions reach them.
            val edit = prefs.edit()
                .putInt(KEY_CACHED_APP_MIN_SUPPORTED, fetched.app.minSupported)
                .putString(KEY_CACHED_DOWNLOAD_PAGE, status.downloadPage)
            // If the new manifest has no runtime entry, the previously cached runtime minimum is
            // left in place.
            fetched.runtime?.let { edit.putInt(KEY_CACHED_RUNTIME_MIN_SUPPORTED, it.minSupported) }
            edit.apply()
        }
        // Only return a status when there is an update.
        return@withContext if (status.hasUpdate) status else null
    }

    /** Marks the current prompt as dismissed, starting the 24h cooldown. */
    fun markDismissed() {
        prefs.edit().putLong(KEY_LAST_DISMISS_AT, System.currentTimeMillis()).apply()
    }

    /**
     * Clears any pending dismissal cooldown so the next update check may prompt
     * immediately.
     */
    fun resetDismissCooldown() {
        prefs.edit().remove(KEY_LAST_DISMISS_AT).apply()
    }

    /** Opens [url] (the release/download page) in the browser so the user can download. */
    fun openDownloadPage(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // Needed because context may be a non-Activity context, such as the application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Returns 0 when the package is not installed or cannot be read. Callers treat a runtime
     * version of 0 as "runtime absent" and never report a runtime update or requirement for it.
     */
    private fun currentVersionCode(packageName: String): Int =
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
        } catch (_: Throwable) {
            0
        }

    /** True once the local SOCKS5 listener accepts a greeting within [timeoutMs]. */
    private suspend fun awaitSocksReady(timeoutMs: Long): Boolean {
        val start = System.currentTimeMillis()
        // This probes the configured default address, not the proxyHost/proxyPort given to the
        // constructor, so the two only agree when the defaults are used.
        val address = InetSocketAddress(CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT)
        while (System.currentTimeMillis() - start < timeoutMs) {
            val up = runCatching {
                Socket().use { socket ->
                    socket.soTimeout = SOCKS_TIMEOUT_MS
                    socket.connect(address, SOCKS_TIMEOUT_MS)
                    // SOCKS5 greeting: version 5, one auth method, method 0 (no auth). A reply
                    // whose first byte is 5 means the listener speaks SOCKS5; the chosen method
                    // byte is not checked.
                    socket.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00))
                    val reply = ByteArray(2)
                    socket.getInputStream().read(reply) == 2 && reply[0] == 0x05.toByte()
                }
            }.getOrDefault(false)
            if (up) return true
            delay(250)
        }
        return false
    }

    private fun fetchManifest(): VersionManifest {
        val request = Request.Builder()
            .url("$apiBaseUrl/version.json")
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("version_http_${response.code}")
            // A missing body becomes an empty string, and JSONObject then throws on it.
            return parseManifest(response.body?.string().orEmpty())
        }
    }

    /**
     * app with version_code, version_name, download_url and min_supported is mandatory, and a
     * missing key throws. runtime and download_page are optional.
     */
    private fun parseManifest(raw: String): VersionManifest {
        val root = JSONObject(raw)
        val appJson = root.getJSONObject("app")
        val app = VersionInfo(
            versionCode = appJson.getInt("version_code"),
            versionName = appJson.getString("version_name"),
            releaseNotes = appJson.optString("release_notes").takeIf { it.isNotBlank() },
            downloadUrl = appJson.getString("download_url"),
            minSupported = appJson.getInt("min_supported")
        )
        val runtime = root.optJSONObject("runtime")?.let { rt ->
            VersionInfo(
                versionCode = rt.getInt("version_code"),
                versionName = rt.getString("version_name"),
                releaseNotes = null,
                downloadUrl = rt.getString("download_url"),
                minSupported = rt.getInt("min_supported")
            )
        }
        val downloadPage = root.optString("download_page").takeIf { it.isNotBlank() }
            ?: CoreConfig.DEFAULT_DOWNLOAD_PAGE
        return VersionManifest(app = app, runtime = runtime, downloadPage = downloadPage)
    }

    private fun readCachedManifest(): VersionManifest? {
        val raw = prefs.getString(KEY_CACHED_MANIFEST, null) ?: return null
        return runCatching { parseManifest(raw) }.getOrNull()
    }

    /**
     * Writes the same keys that parseManifest reads, so the cached manifest round-trips. Runtime
     * release notes are dropped because the parser never reads them.
     */
    private fun cacheManifest(manifest: VersionManifest, fetchedAtMs: Long) {
        val root = JSONObject().apply {
            put("app", JSONObject().apply {
                put("version_code", manifest.app.versionCode)
                put("version_name", manifest.app.versionName)
                put("release_notes", manifest.app.releaseNotes ?: "")
                put("download_url", manifest.app.downloadUrl)
                put("min_supported", manifest.app.minSupported)
            })
            manifest.runtime?.let { rt ->
                put("runtime", JSONObject().apply {
                    put("version_code", rt.versionCode)
                    put("version_name", rt.versionName)
                    put("download_url", rt.downloadUrl)
                    put("min_supported", rt.minSupported)
                })
            }
            put("download_page", manifest.downloadPage)
        }
        prefs.edit()
            .putLong(KEY_CACHED_MANIFEST_AT, fetchedAtMs)
            .putString(KEY_CACHED_MANIFEST, root.toString())
            .putString(KEY_CACHED_DOWNLOAD_PAGE, manifest.downloadPage)
            .apply()
    }

    private fun computeStatus(
        manifest: VersionManifest,
        currentAppVersion: Int,
        currentRuntimeVersion: Int
    ): UpdateStatus {
        val appUpdate = manifest.app.versionCode > currentAppVersion
        val runtimeUpdate = manifest.runtime?.let { it.versionCode > currentRuntimeVersion } ?: false
        // An app below its minimum is both required and counts as hasUpdate, even when versionCode
        // is not newer. In that case app is null.
        val appRequired = currentAppVersion < manifest.app.minSupported
        val runtimeRequired = manifest.runtime?.let {
            currentRuntimeVersion > 0 && currentRuntimeVersion < it.minSupported
        } ?: false
        return UpdateStatus(
            hasUpdate = appUpdate || (currentRuntimeVersion > 0 && runtimeUpdate) || appRequired || runtimeRequired,
            isRequired = appRequired || runtimeRequired,
            app = manifest.app.takeIf { appUpdate },
            runtime = manifest.runtime.takeIf { currentRuntimeVersion > 0 && runtimeUpdate },
            downloadPage = manifest.downloadPage
        )
    }

    private data class VersionManifest(
        val app: VersionInfo,
        val runtime: VersionInfo?,
        val downloadPage: String
    )

    companion object {
        internal const val VPN_READY_TIMEOUT_MS = 15_000L
        private const val SOCKS_TIMEOUT_MS = 300
        /**
         * 24 h = 86,400,000 ms. This value is shared by the dismissal cooldown and the fetch
         * cooldown.
         */
        private const val COOLDOWN_MS = 24 * 60 * 60 * 1000L

        private const val KEY_LAST_FETCH_AT = "last_fetch_at"
        private const val KEY_LAST_DISMISS_AT = "last_dismiss_at"
        private const val KEY_CACHED_MANIFEST = "cached_manifest"
        private const val KEY_CACHED_MANIFEST_AT = "cached_manifest_at"
        private const val KEY_CACHED_DOWNLOAD_PAGE = "cached_download_page"
        private const val KEY_CACHED_APP_MIN_SUPPORTED = "cached_app_min_supported"
        private const val KEY_CACHED_RUNTIME_MIN_SUPPORTED = "cached_runtime_min_supported"
    }
}
