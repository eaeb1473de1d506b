/*
 * Gates the runtime on the microphone permission and can also restart the runtime service from the
 * foreground. A caller either sets the restart extra, which reads the last start state from shared
 * preferences, sends a stop, then sends a start 350 ms later with the same sequence number, or
 * gets the permission path, which finishes at once with RESULT_OK when RECORD_AUDIO is already
 * granted and otherwise shows a prompt whose button requests it. The main-looper handler is shared
 * by the delayed finish and the delayed start, so the activity stays open until that posted work
 * runs.
 */
package com.platform.runtime.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.platform.runtime.R
import com.platform.runtime.RuntimeService
import com.platform.runtime.ipc.IpcContract

class RuntimePermissionActivity : Activity() {
  private val handler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Restart mode skips the permission check entirely and ends the activity only from
    // restartRuntimeFromForeground.
    if (intent?.getBooleanExtra("restart_from_foreground", false) == true) {
      restartRuntimeFromForeground()
      return
    }
    // The delay is clamped to 0..1500 ms, so 4000 becomes 1500 and a negative value becomes 0,
    // which finishes immediately.
    val eligibilityBumpMs =
      intent
        ?.getIntExtra(EXTRA_ELIGIBILITY_BUMP_MS, 0)
        ?.coerceIn(0, 1500)
        ?: 0

    if (hasRecordAudioPermission()) {
      setResult(RESULT_OK)
      if (eligibilityBumpMs > 0) {
        // Keep the activity alive for the requested extra time before finishing.
        handler.postDelayed({ finish() }, eligibilityBumpMs.toLong())
      } else {
        finish()
      }
      return
    }

    // Converts 24 dp to pixels, for example 48 px at density 2.0.
    val pad = (24 * resources.displayMetrics.density).toInt()
    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(pad, pad, pad, pad)
    }

    val title = TextView(this).apply {
      text = getString(R.string.runtime_mic_permission_title)
      textSize = 18f
    }
    val body = TextView(this).apply {
      text = getString(R.string.runtime_mic_permission_body)
    }
    val action = Button(this).apply {
      text = getString(R.string.runtime_mic_permission_action)
      setOnClickListener {
        // The answer arrives in onRequestPermissionsResult under the same REQUEST_CODE.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
      }
    }

    container.addView(title, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ))
    container.addView(body, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ))
    container.addView(action, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ))

    setContentView(ScrollView(this).apply {
      isFillViewport = true
      addView(container)
    })
  }

  private fun restartRuntimeFromForeground() {
    val prefs = getSharedPreferences("runtime_start_state", Context.MODE_PRIVATE)
    val cachedConfigJson = prefs.getString("last_config_json", null)
    val cachedConfigSeq = prefs.getLong("last_config_seq", 0L)
    // The elvis covers a stored null, so the engine falls back to the FLP transport either way.
    val cachedTransportEngine = prefs.getString("last_transport_engine", IpcContract.TRANSPORT_ENGINE_FLP) ?: IpcContract.TRANSPORT_ENGINE_FLP
    val cachedAllowedDestinationsJson = prefs.getString("last_allowed_destinations_json", null)

    // Without a cached config no start intent could be built, so the stop is not sent either and
    // the running service is left alone.
    if (cachedConfigJson.isNullOrBlank()) {
      Log.e(TAG, "Runtime foreground restart blocked: missing cached config")
      setResult(RESULT_CANCELED)
      finish()
      return
    }

    // The restart uses the next sequence after the cached one, for example 7 becomes 8, while 0 or
    // a negative value starts at 1; the stop and start carry the same value.
    val seq = if (cachedConfigSeq > 0L) cachedConfigSeq + 1L else 1L
    val stopIntent = Intent(this, RuntimeService::class.java).apply {
      action = IpcContract.ACTION_STOP
      putExtra(IpcContract.EXTRA_CONFIG_SEQ, seq)
    }
    // A failed stop is only logged, and the start is still scheduled.
    try {
      startService(stopIntent)
      Log.i(TAG, "Runtime foreground restart: stop requested seq=$seq")
    } catch (t: Throwable) {
      Log.w(TAG, "Runtime foreground restart stop failed: ${t.message}", t)
    }

    // The start is posted after RESTART_DELAY_MS, giving the stop request time to be handled
    // first.
    handler.postDelayed(
      {
        val startIntent = Intent(this@RuntimePermissionActivity, RuntimeService::class.java).apply {
          action = IpcContract.ACTION_START
          putExtra(IpcContract.EXTRA_CONFIG, cachedConfigJson)
          putExtra(IpcContract.EXTRA_CONFIG_SEQ, seq)
          putExtra(IpcContract.EXTRA_TRANSPORT_ENGINE, cachedTransportEngine)
          if (!cachedAllowedDestinationsJson.isNullOrBlank()) {
            putExtra(IpcContract.EXTRA_ALLOWED_DESTINATIONS_JSON, cachedAllowedDestinationsJson)
          }
          putExtra(IpcContract.EXTRA_START_ORIGIN, IpcContract.START_ORIGIN_FOREGROUND_ACTIVITY)
        }
        try {
          startForegroundService(startIntent)
          Log.i(TAG, "Runtime foreground restart: start requested seq=$seq")
          setResult(RESULT_OK)
        } catch (t: Throwable) {
          Log.e(TAG, "Runtime foreground restart start failed: ${t.message}", t)
          setResult(RESULT_CANCELED)
        }
        finish()
      },
      RESTART_DELAY_MS
    )
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    if (requestCode == REQUEST_CODE) {
      // An empty grantResults, as when the request is interrupted, yields null here and is
      // reported as RESULT_CANCELED.
      val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
      setResult(if (granted) RESULT_OK else RESULT_CANCELED)
      finish()
      return
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  private fun hasRecordAudioPermission(): Boolean {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
  }

  private companion object {
    const val EXTRA_ELIGIBILITY_BUMP_MS = "eligibility_bump_ms"
    const val TAG = "RuntimePermissionActivity"
    const val REQUEST_CODE = 1001
    const val RESTART_DELAY_MS = 350L
  }
}
