package com.platform.devicesync.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferencesListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Removes exactly this listener from these prefs; it has to be the instance that was
     * registered.
     */
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
