package com.platform.devicesync.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.platform.devicesync.repository.MissedCallsRepository

/**
 * Unregisters the missed-calls change listener from the repository when the effect is disposed.
 */
class MissedCallsListenerDisposable(
    private val missedCallsRepo: MissedCallsRepository,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Must receive the same listener instance that was registered with the repository; a different
     * instance would leave the original registered and still firing.
     */
    override fun dispose() = missedCallsRepo.unregisterChangeListener(listener)
}
