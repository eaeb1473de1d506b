/*
 * Hosts the Compose UI and handles launch intents that can wipe app data, clear stored sign-in
 * details or announce an incoming call. Both onCreate and onNewIntent first apply lock-screen
 * flags for incoming calls. They act on the wipe and deactivation extras only when the intent
 * carries this process's sender token, and they return after a wipe. onCreate goes on to set up
 * the core graph, the transport, notifications and the UI. onNewIntent instead drops repeated
 * intents for the same incoming call id, using lastIncomingCallId, which it shares with the
 * lock-screen step.
 */
package com.platform.devicesync

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.platform.devicesync.di.MeldeRaCoreGraph
import com.platform.devicesync.probes.NetworkQualityProbeScheduler
import com.platform.devicesync.transport.TransportManager
import com.platform.devicesync.ui.MeldeRaAppRoot
import timber.log.Timber

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate only after the wipe check. A wipe returns before this assignment, so
     * nothing that runs on that path may read it.
     */
    private lateinit var transportManager: TransportManager
    /**
     * Compose state: setContent reads its value, so a change to it recomposes MeldeRaAppRoot.
     */
    private var vpnPermissionGranted = mutableStateOf(true)
    /**
     * Id of the most recent incoming-call intent, used by onNewIntent to ignore a second delivery
     * for the same call. It keeps its old value when an intent lacks a callId.
     */
    private var lastIncomingCallId: String? = null

    /**
     * Registered as a property initializer, so registration happens before the activity starts,
     * which the Activity Result API requires. The result is ignored.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    internal companion object {
        const val HOTLINE_PREFS_NAME = "hotline"
        const val LEGACY_RUNTIME_PACKAGE = "com.platform.runtime"
        const val LEGACY_RUNTIME_MIGRATION_DONE = "legacy_runtime_migration_done"
        @Deprecated("Deprecated extra")
        const val EXTRA_CLEAR_APP_DATA = "clear_app_data"
        /** Carried by this process's own intents alone, so another app's launch wipes nothing. */
        const val EXTRA_SENDER_TOKEN = "sender_token"
        /**
         * A new UUID is generated each time the process starts, so an intent built by an earlier
         * process no longer matches.
         */
        val SENDER_TOKEN: String = java.util.UUID.randomUUID().toString()
        const val TAG = "MainActivity"
    }

    /**
     * onCreate runs again after each recreate(), so steps here must tolerate repeating.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

        // Plants the debug tree only when none exists, so recreating the activity does not add
        // duplicate trees.
        if (Timber.forest().isEmpty()) {
            Timber.plant(Timber.DebugTree())
        }

        // Set up before any step below that may depend on it, including a data wipe.
        MeldeRaCoreGraph.initialize(applicationContext)

        maybePromptLegacyRuntimeRemoval()

        // Applied before the wipe check, so an incoming-call intent shows over the lock screen
        // even if this launch then resets data.
        applyIncomingCallLockScreen(intent)

        if (fromThisApp(intent) && intent?.getBooleanExtra(EXTRA_CLEAR_APP_DATA, false) == true) {
            AppDataResetter.resetForReprovision(applicationContext)
            // Removes the extra from the intent before recreating, so a later read of this same
            // intent does not wipe again.
            intent.removeExtra(EXTRA_CLEAR_APP_DATA)
            recreate()
            return
        }

        if (fromThisApp(intent) && intent?.getBooleanExtra("device_deactivated", false) == true) {
            val prefs = applicationContext.getSharedPreferences(HOTLINE_PREFS_NAME, MODE_PRIVATE)
            // Removes only these sign-in and identity keys from the hotline preferences; other
            // keys stay. Unlike onNewIntent, this path does not recreate, because the UI is built
            // further down from the already-cleared preferences.
            prefs.edit()
                .remove("access_token")
                .remove("signaling_url")
                .remove("my_id")
                .remove("family_id")
                .remove("peer_user_id")
                .remove("is_family_admin")
                .remove("slot_index")
                .apply()
            intent.removeExtra("device_deactivated")
        }

        transportManager = TransportManager(applicationContext)
        NetworkQualityProbeScheduler.reconcile(applicationContext)

        // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU); on older versions the
        // check is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        enableEdgeToEdge()

        setContent {
            MeldeRaAppRoot(
                context = applicationContext,
                transportManager = transportManager,
                vpnPermissionGranted = vpnPermissionGranted.value,
                onRequestVpnPermission = {
                    vpnPermissionGranted.value = true
                },
                themeDarkEnabled = true
            )
        }
    }

    /**
     * Sets the done flag only when the legacy package is absent. While it stays installed, the
     * dialog appears on every onCreate.
     */
    private fun maybePromptLegacyRuntimeRemoval() {
        val prefs = applicationContext.getSharedPreferences(HOTLINE_PREFS_NAME, MODE_PRIVATE)
        if (prefs.getBoolean(LEGACY_RUNTIME_MIGRATION_DONE, false)) return

        // getPackageInfo throws when the package is not found, and runCatching turns that into a
        // failure, giving false.
        val installed = runCatching { packageManager.getPackageInfo(LEGACY_RUNTIME_PACKAGE, 0) }.isSuccess
        if (!installed) {
            prefs.edit().putBoolean(LEGACY_RUNTIME_MIGRATION_DONE, true).apply()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.legacy_runtime_removal_title))
            .setMessage(getString(R.string.legacy_runtime_removal_message))
            .setPositiveButton(getString(R.string.remove)) { _, _ ->
                val intent = Intent(Intent.ACTION_DELETE).apply {
                    // A package: URI with ACTION_DELETE asks the system to show its uninstall
                    // prompt for that package. The user still has to confirm.
                    data = Uri.parse("package:$LEGACY_RUNTIME_PACKAGE")
                }
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.later), null)
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent, and any later recreate, see this newer
        // intent.
        setIntent(intent)

        // Read before the lock-screen step stores the new intent's call id.
        val previousIncomingCallId = lastIncomingCallId
        applyIncomingCallLockScreen(intent)

        if (fromThisApp(intent) && intent?.getBooleanExtra(EXTRA_CLEAR_APP_DATA, false) == true) {
            AppDataResetter.resetForReprovision(applicationContext)
            intent.removeExtra(EXTRA_CLEAR_APP_DATA)
            recreate()
            return
        }

        // Same key removal as in onCreate, but here the UI is already composed, so recreate
        // rebuilds it from the cleared preferences.
        if (fromThisApp(intent) && intent?.getBooleanExtra("device_deactivated", false) == true) {
            val prefs = applicationContext.getSharedPreferences(HOTLINE_PREFS_NAME, MODE_PRIVATE)
            prefs.edit()
                .remove("access_token")
                .remove("signaling_url")
                .remove("my_id")
                .remove("family_id")
                .remove("peer_user_id")
                .remove("is_family_admin")
                .remove("slot_index")
                .apply()
            recreate()
            return
        }

        val callId = intent?.getStringExtra("callId")
        val isIncomingCall = intent?.getBooleanExtra("incoming_call", false) == true

        // Example: the previous id is "A" and the new intent carries "A", so the intent is
        // ignored. If it carries "B", a warning is logged and "B" is stored. An intent with a
        // blank or missing callId skips this block.
        if (isIncomingCall && !callId.isNullOrBlank()) {
            if (previousIncomingCallId == callId) {
                Log.d(TAG, "Duplicate incoming intent for same callId, ignoring")
                return
            }

            if (previousIncomingCallId != null) {
                Log.w(TAG, "New incoming call while another is ringing - rejecting old")
            }
            // This stores the same value the lock-screen step has already written for this intent.
            lastIncomingCallId = callId
        }
    }

    /**
     * Returns false for a null intent or a missing extra, because null never equals the token.
     */
    private fun fromThisApp(intent: Intent?) = intent?.getStringExtra(EXTRA_SENDER_TOKEN) == SENDER_TOKEN

    /**
     * Does nothing unless the intent has incoming_call set to true.
     */
    private fun applyIncomingCallLockScreen(intent: Intent?) {
        val isIncomingCall = intent?.getBooleanExtra("incoming_call", false) == true
        if (!isIncomingCall) return

        // When the intent has no callId, the previous id is kept instead of being set to null.
        lastIncomingCallId = intent.getStringExtra("callId") ?: lastIncomingCallId
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Window-flag form of the same turn-screen-on request. Nothing in this class clears these
        // settings afterward, so they remain for the activity's lifetime.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}
