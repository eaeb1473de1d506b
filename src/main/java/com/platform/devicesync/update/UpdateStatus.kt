package com.platform.devicesync.update

/** Result of an update check: the newer app and runtime versions, if any. */
data class UpdateStatus(
    val hasUpdate: Boolean,
    val isRequired: Boolean,
    val app: VersionInfo?,
    val runtime: VersionInfo?,
    val downloadPage: String,
)

/** One component's entry of the version manifest. */
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String?,
    val downloadUrl: String,
    val minSupported: Int,
)
