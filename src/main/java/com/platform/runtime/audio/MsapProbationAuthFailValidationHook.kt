/*
 * Arms a fault injection that corrupts outgoing frames while a session rotation is in probation,
 * so that the receiver's authentication failure path can be exercised. primeFromSystemProperty
 * reads a "<token>:<frameCount>" spec from a system property. It arms that spec unless the same
 * raw value is stored in shared preferences as already consumed; armForTest arms a spec directly
 * and skips that record. maybeTamper then flips one bit in each matching frame it is given,
 * counting down until the spec disarms itself. All reads and writes of the armed spec happen under
 * one lock.
 */
package com.platform.runtime.audio

import android.content.Context
import android.util.Log
import java.io.IOException

internal class MsapProbationAuthFailValidationHook(
    private val appContext: Context,
    private val callId: String,
    private val propertyReader: (String) -> String = ::readSystemProperty,
) {
    private val lock = Any()
    private var armedSpec: ArmSpec? = null
    /**
     * An unsynchronized lazy is enough here, because prefs is only touched inside
     * synchronized(lock).
     */
    private val prefs by lazy(LazyThreadSafetyMode.NONE) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun primeFromSystemProperty() {
        synchronized(lock) {
            // An already armed spec is kept, so priming again does not reset its remaining count.
            if (armedSpec != null) return
            // The default reader returns an empty string when getprop cannot be started, so the
            // next check treats that case as unarmed.
            val raw = propertyReader(PROP_NAME).trim()
            if (raw.isEmpty()) return
            // A spec that already ran to completion is not armed again.
            val lastConsumed = prefs.getString(KEY_LAST_CONSUMED_SPEC, null)
            if (raw == lastConsumed) return
            val spec = parseSpec(raw)
            if (spec == null) {
                Log.w(TAG, "msap_probation_auth_fail_hook_invalid call_id=$callId raw=$raw")
                return
            }
            armedSpec = spec
            Log.i(
                TAG,
                "msap_probation_auth_fail_hook_armed call_id=$callId token=${spec.token} frame_count=${spec.remainingFrames}",
            )
        }
    }

    fun maybeTamper(
        context: MsapCryptoContext,
        frame: ByteArray,
        rotator: MsapSessionRotator,
    ): ByteArray {
        synchronized(lock) {
            val spec = armedSpec ?: return frame
            // Frames outside probation, or on another lane or epoch, pass through unchanged and do
            // not use up the count.
            if (!rotator.isProbationActive()) return frame
            if (context.streamToken != rotator.newLaneToken || context.keyPhase != rotator.txEpochId) {
                return frame
            }
            // Flip the low bit of the last byte so the receiver's authentication check fails.
            val tampered = frame.copyOf()
            tampered[tampered.lastIndex] = (tampered.last().toInt() xor 0x01).toByte()
            // Example: a spec with count 3 tampers three matching frames; after the third,
            // remaining is 0 and the spec is cleared.
            val remaining = spec.remainingFrames - 1
            Log.w(
                TAG,
                "msap_probation_auth_fail_hook_fired call_id=$callId " +
                    "rotation_id=${context.rotationIdOwner.toInt() and 0xFF} " +
                    "lane_id=${context.streamToken.toInt() and 0xFF} " +
                    "key_phase=${context.keyPhase.toInt() and 0xFF} " +
                    "remaining=${remaining.coerceAtLeast(0)}",
            )
            if (remaining <= 0) {
                armedSpec = null
                // Only specs parsed from the property record their raw value. The identical
                // property string therefore will not re-arm on a later prime, while a changed
                // token or count will.
                if (spec.persistConsumedSpec) {
                    prefs.edit().putString(KEY_LAST_CONSUMED_SPEC, spec.rawValue).apply()
                }
                Log.i(
                    TAG,
                    "msap_probation_auth_fail_hook_disarmed call_id=$callId token=${spec.token}",
                )
            } else {
                // copy keeps the token and raw value and lowers only the count.
                armedSpec = spec.copy(remainingFrames = remaining)
            }
            return tampered
        }
    }

    /**
     * Test arming bypasses the property and the consumed check and never records consumption; the
     * arguments are validated before the lock is taken.
     */
    internal fun armForTest(token: String, frameCount: Int = DEFAULT_FRAME_COUNT) {
        require(token.isNotBlank()) { "token must not be blank" }
        require(frameCount > 0) { "frameCount must be positive" }
        synchronized(lock) {
            armedSpec = ArmSpec(
                token = token,
                remainingFrames = frameCount,
                rawValue = "test:$token:$frameCount",
                persistConsumedSpec = false,
            )
            Log.i(
                TAG,
                "msap_probation_auth_fail_hook_armed call_id=$callId token=$token frame_count=$frameCount source=test",
            )
        }
    }

    internal fun isArmedForTest(): Boolean = synchronized(lock) { armedSpec != null }

    companion object {
        private const val TAG = "AudioTransportManager"
        private const val PREFS_NAME = "msap_validation_hooks"
        private const val KEY_LAST_CONSUMED_SPEC = "d08_auth_fail_last_consumed_spec"
        private const val DEFAULT_FRAME_COUNT = 3
        const val PROP_NAME = "debug.meldera.msap.d08_auth_fail"

        // Expected form is "<token>:<frameCount>".
        private fun parseSpec(raw: String): ArmSpec? {
            val separator = raw.lastIndexOf(':')
            // Because the split uses the last colon, a token may itself contain colons: "a:b:2"
            // gives token "a:b" and count 2. A colon at the start (empty token) or at the end (no
            // count) is rejected. The count text is not trimmed, so "x: 2" fails.
            if (separator <= 0 || separator >= raw.lastIndex) return null
            val token = raw.substring(0, separator).trim()
            val frameCount = raw.substring(separator + 1).toIntOrNull() ?: return null
            if (token.isEmpty() || frameCount <= 0) return null
            return ArmSpec(
                token = token,
                remainingFrames = frameCount,
                rawValue = raw,
                persistConsumedSpec = true,
            )
        }

        private fun readSystemProperty(propertyName: String): String {
            val process = try {
                ProcessBuilder("/system/bin/getprop", propertyName)
                    .redirectErrorStream(true)
                    .start()
            } catch (_: IOException) {
                return ""
            }
            // redirectErrorStream merges stderr into this stream, so any error text from getprop
            // also ends up in the returned value.
            val output = process.inputStream.bufferedReader().use { it.readText().trim() }
            process.waitFor()
            return output
        }
    }

    private data class ArmSpec(
        val token: String,
        val remainingFrames: Int,
        val rawValue: String,
        val persistConsumedSpec: Boolean,
    )
}
