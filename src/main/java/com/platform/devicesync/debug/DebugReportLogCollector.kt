package com.platform.devicesync.debug

import android.content.Context
import android.os.Build
import android.os.Process
import com.platform.devicesync.BuildConfig
import com.platform.runtime.BuildConfig as RuntimeBuildConfig

/** What a debug report carries besides the user's words: device, versions and logs. */
class DebugReportLogCollector(context: Context) {
    private val appContext = context.applicationContext

    fun getDeviceInfo(): Map<String, Any?> = mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "sdk_int" to Build.VERSION.SDK_INT,
        "release" to Build.VERSION.RELEASE,
    )

    fun getVersionInfo(): Map<String, Any?> {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        return mapOf(
            "app_version_name" to info.versionName,
            "app_version_code" to info.longVersionCode,
            "build_type" to BuildConfig.BUILD_TYPE,
            "runtime_version_name" to RuntimeBuildConfig.RUNTIME_VERSION_NAME,
            "runtime_version_code" to RuntimeBuildConfig.RUNTIME_VERSION_CODE,
        )
    }

    fun collectAppLogs(maxLines: Int): String = logcat(maxLines, ownProcessOnly = true)

    fun collectRuntimeLogs(maxLines: Int): String? = RuntimeDebugLogClient(appContext).collectRuntimeLogs(maxLines)

    fun collectSystemLogs(maxLines: Int): String = logcat(maxLines, ownProcessOnly = false)

    companion object {
        /** The last [maxLines] lines of the log, or why there are none. */
        fun logcat(maxLines: Int, ownProcessOnly: Boolean): String = runCatching {
            val args = mutableListOf("logcat", "-d", "-t", maxLines.toString())
            if (ownProcessOnly) args += "--pid=${Process.myPid()}"
            ProcessBuilder(args).redirectErrorStream(true).start().inputStream.bufferedReader().use { it.readText() }
        }.getOrElse { "logcat unavailable: ${it.message}" }
    }
}
