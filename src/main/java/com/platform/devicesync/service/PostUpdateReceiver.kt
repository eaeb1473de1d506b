/*
 * On package replacement or a custom recovery broadcast, records a pending recovery flag and the
 * triggering action in the hotline preferences, then starts CallService only when stored
 * credentials look provisioned.
 */
package com.platform.devicesync.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PostUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or missing action ends handling before any preference write.
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != ACTION_POST_UPDATE_RECOVERY
        ) {
            return
        }
        val prefs = context.getSharedPreferences(HOTLINE_PREFS_NAME, Context.MODE_PRIVATE)
        val myUserId = prefs.getString("my_id", null).orEmpty()
        val accessToken = prefs.getString("access_token", null).orEmpty()
        // Missing values become empty strings, which fail both checks, so provisioning needs a
        // "u-" prefixed id and a non-blank token.
        val provisioned = myUserId.startsWith("u-") && accessToken.isNotBlank()
        // The flag and reason are saved whether or not provisioning passed; apply writes them
        // asynchronously.
        prefs.edit()
            .putBoolean(PREF_PENDING_POST_UPDATE_RECOVERY, true)
            .putString(PREF_POST_UPDATE_RECOVERY_REASON, action)
            .apply()
        Log.i(TAG, "post_update_recovery_scheduled action=$action provisioned=$provisioned")
        if (provisioned) {
            CallService.startIfProvisioned(context, "post_update_receiver:$action")
        }
    }

    companion object {
        const val ACTION_POST_UPDATE_RECOVERY = "com.platform.devicesync.action.POST_UPDATE_RECOVERY"
        const val PREF_PENDING_POST_UPDATE_RECOVERY = "pending_post_update_recovery"
        const val PREF_POST_UPDATE_RECOVERY_REASON = "post_update_recovery_reason"
        const val HOTLINE_PREFS_NAME = "hotline"
        private const val TAG = "PostUpdateReceiver"
    }
}
