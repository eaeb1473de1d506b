/*
 * Exposes the cabinet load as one suspend call that always asks for a refresh, passing every state
 * holder and connection setting through unchanged.
 */
package com.platform.devicesync.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.platform.devicesync.auth.AuthManager

internal suspend fun reloadCabinet(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    proxyHost: String,
    proxyPort: Int,
    canUseQrWebFallback: Boolean,
    authManager: AuthManager,
    onCabinetSynced: (Int) -> Unit,
    snapshot: MutableState<CabinetSnapshot?>,
    context: Context,
) {
    // Uses the same arguments and refresh = true as the cancel button in CabinetActionButtons, so
    // both paths trigger the same forced reload.
    familyCabinetDialogLoadCabinet(
        isLoading = isLoading,
        errorMessage = errorMessage,
        statusMessage = statusMessage,
        proxyHost = proxyHost,
        proxyPort = proxyPort,
        canUseQrWebFallback = canUseQrWebFallback,
        authManager = authManager,
        onCabinetSynced = onCabinetSynced,
        snapshot = snapshot,
        context = context,
        refresh = true
    )
}
