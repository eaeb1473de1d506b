/*
 * Exposes a binder service through which the calling app controls voice calls in this runtime and
 * reads its state. Each binder method first passes enforceCaller, which checks the caller's UID,
 * permission and package signatures, and then hands its arguments to one of the constructor
 * lambdas, so all call logic lives with the owner of this handler. The callback list is shared
 * with that owner, and registerCallback keeps at most one entry in it for this service to notify.
 */
package com.platform.runtime.ipc

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.os.RemoteCallbackList
import android.util.Log
import com.platform.runtime.BuildConfig
import com.platform.runtime.IFlpSignalingBridge
import com.platform.runtime.IRuntimeCallCallback
import com.platform.runtime.IRuntimeCallService
import org.json.JSONObject

/**
 * Holds no call state itself: active call id, foreground types, diagnostics and the signaling
 * bridge are all read through the supplied providers at the moment each binder method runs.
 */
class RuntimeIpcHandler(
    private val context: Context,
    private val tag: String,
    private val callbacks: RemoteCallbackList<IRuntimeCallCallback>,
    private val getActiveCallId: () -> String?,
    private val runtimeForegroundTypesProvider: () -> Int,
    private val tryStartForegroundForCallProvider: (String, String) -> Int,
    private val micAccessBlockedProvider: (String) -> Boolean,
    private val notifyError: (callId: String, message: String) -> Unit,
    private val onStartCall: (callId: String, request: JSONObject) -> Unit,
    private val onHangup: (callId: String, reason: String) -> Unit,
    private val onRecover: (callId: String) -> Unit,
    private val onSetSpeakerphone: (Boolean) -> Unit,
    private val onSetMicMuted: (Boolean) -> Unit,
    private val onCollectLogcat: (maxLines: Int) -> String,
    private val diagnosticStateProvider: () -> String,
    private val signalingBridgeProvider: () -> IFlpSignalingBridge,
) {
    private companion object {
        /**
         * Limit is 262144 bytes of UTF-8, not characters.
         */
        private const val MAX_JSON_SIZE_BYTES = 256 * 1024
    }

    private fun validateJsonSize(json: String): Boolean {
        // Measured in encoded bytes, so 100000 characters that each take three bytes come to
        // 300000 bytes and are rejected.
        val size = json.toByteArray(Charsets.UTF_8).size
        if (size > MAX_JSON_SIZE_BYTES) {
            notifyError(getActiveCallId().orEmpty(), "Payload too large: $size bytes")
            return false
        }
        return true
    }

    // Calls from our own process are always allowed; others need the control permission
    // and must come from the device-sync package signed with the same certificates.
    private fun enforceCaller() {
        if (Binder.getCallingUid() != Process.myUid()) {
            // checkCallingPermission only gives a meaningful answer while a binder call is in
            // progress, so this check must stay inside the binder methods.
            val perm = context.checkCallingPermission(IpcContract.PERMISSION_CONTROL)
            if (perm != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Missing permission: ${IpcContract.PERMISSION_CONTROL}")
            }

            val callingUid = Binder.getCallingUid()
            val pkgs = context.packageManager.getPackagesForUid(callingUid)
            // Any one of the packages sharing the UID can match; an unknown UID returns null,
            // which compares unequal to true and is rejected.
            val isTrusted = pkgs?.any { it == IpcContract.MAIN_APP_PACKAGE } == true
            if (!isTrusted) {
                throw SecurityException("Unauthorized UID $callingUid")
            }

            val selfPackage = context.packageName
            // Compares the signatures of the main app package with this runtime's own package
            // rather than checking the calling UID directly.
            if (!signaturesMatch(IpcContract.MAIN_APP_PACKAGE, selfPackage)) {
                Log.w(tag, "IPC signature mismatch uid=$callingUid pkgs=${pkgs?.joinToString().orEmpty()}")
                throw SecurityException("Signature mismatch")
            }
        }
    }

    private fun signaturesMatch(pkgA: String, pkgB: String): Boolean {
        return runCatching {
            val pm = context.packageManager
            // A match accepts and an unknown package rejects at once; any other result moves on to
            // comparing the signer certificates.
            val cmp = pm.checkSignatures(pkgA, pkgB)
            if (cmp == PackageManager.SIGNATURE_MATCH) {
                true
            } else if (cmp == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
                false
            } else {
                // Fall back to comparing the sorted signer sets directly.
                val infoA = pm.getPackageInfo(pkgA, PackageManager.GET_SIGNING_CERTIFICATES)
                val infoB = pm.getPackageInfo(pkgB, PackageManager.GET_SIGNING_CERTIFICATES)
                // This return leaves signaturesMatch itself with false. A lookup exception is
                // caught by runCatching and also yields false.
                val signersA = infoA.signingInfo?.apkContentsSigners ?: return false
                val signersB = infoB.signingInfo?.apkContentsSigners ?: return false
                // Sorting ignores signer order. The list comparison is element by element, so both
                // packages need the same number of signers as well as the same certificates.
                val a = signersA.map { it.toCharsString() }.sorted()
                val b = signersB.map { it.toCharsString() }.sorted()
                a == b
            }
        }.getOrDefault(false)
    }

    /**
     * Every override calls enforceCaller before doing anything else, so a rejected caller gets a
     * SecurityException and no lambda runs.
     */
    val binder: IBinder = object : IRuntimeCallService.Stub() {
        // Only one callback is kept: any previously registered ones are dropped.
        override fun registerCallback(cb: IRuntimeCallCallback) {
            enforceCaller()
            val existing = mutableListOf<IRuntimeCallCallback>()
            // beginBroadcast must be paired with finishBroadcast. The stale entries are only
            // collected here and unregistered after the broadcast ends.
            val count = callbacks.beginBroadcast()
            for (i in 0 until count) {
                val item = callbacks.getBroadcastItem(i)
                // The caller's own callback is left out so it is not removed and then added again.
                if (item != cb) {
                    existing.add(item)
                }
            }
            callbacks.finishBroadcast()
            existing.forEach { callbacks.unregister(it) }
            callbacks.register(cb)
            Log.i(tag, "Binder callback registered")
        }

        override fun unregisterCallback(cb: IRuntimeCallCallback) {
            enforceCaller()
            callbacks.unregister(cb)
            Log.i(tag, "Binder callback unregistered")
        }

        override fun getSignalingBridge(): IFlpSignalingBridge? {
            enforceCaller()
            return signalingBridgeProvider()
        }

        override fun getCurrentCallId(): String? {
            enforceCaller()
            return getActiveCallId()
        }

        override fun getVersionCode(): Int {
            enforceCaller()
            // Fixed at build time, not read from the package info.
            return BuildConfig.RUNTIME_VERSION_CODE
        }

        override fun getBuildId(): String {
            enforceCaller()
            return BuildConfig.RUNTIME_VERSION_NAME
        }

        override fun getRuntimeForegroundServiceTypes(): Int {
            enforceCaller()
            return runtimeForegroundTypesProvider()
        }

        override fun tryStartForegroundForCall(callId: String, reason: String): Int {
            enforceCaller()
            return tryStartForegroundForCallProvider(callId, reason)
        }

        override fun isMicAccessBlocked(callId: String): Boolean {
            enforceCaller()
            return micAccessBlockedProvider(callId)
        }

        override fun startCall(callId: String, payloadJson: String) {
            enforceCaller()
            // An oversized payload is reported through notifyError and then dropped.
            if (!validateJsonSize(payloadJson)) return
            // Malformed JSON returns without starting a call or reporting an error.
            val request = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return
            onStartCall(callId, request)
        }

        override fun hangup(callId: String, reason: String) {
            enforceCaller()
            onHangup(callId, reason)
        }

        // Returns the caller's nonce unchanged, letting it match each reply to its request and
        // confirm that the binder still responds.
        override fun ping(nonce: Long): Long {
            enforceCaller()
            return nonce
        }

        override fun recover(callId: String) {
            enforceCaller()
            onRecover(callId)
        }

        override fun setSpeakerphone(enabled: Boolean) {
            enforceCaller()
            onSetSpeakerphone(enabled)
        }

        override fun setMicMuted(muted: Boolean) {
            enforceCaller()
            onSetMicMuted(muted)
        }

        override fun getDebugLogcat(maxLines: Int): String {
            enforceCaller()
            // Request sizes are clamped, so 10 becomes 50 and 5000 becomes 1000 lines.
            val bounded = maxLines.coerceIn(50, 1000)
            return onCollectLogcat(bounded)
        }

        override fun getDiagnosticStateJson(): String {
            enforceCaller()
            return diagnosticStateProvider()
        }
    }
}
