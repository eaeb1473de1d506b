/*
 * Draws the cabinet editor's two action buttons inside a flow row. One button saves the edited
 * snapshot and the other forces a reload. Both launch suspend helpers on the caller's scope and
 * pass along the shared MutableState holders, so those helpers can drive the surrounding UI. The
 * save button reads isSaving both to disable itself and to pick its label.
 */
package com.platform.devicesync.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.platform.devicesync.R
import com.platform.devicesync.auth.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being an extension on FlowRowScope, this can only be called inside a FlowRow; current is the
 * edited cabinet and is handed to the save as editedSnapshot.
 */
@Composable
internal fun FlowRowScope.CabinetActionButtons(
    current: CabinetSnapshot,
    scope: CoroutineScope,
    context: Context,
    authManager: AuthManager,
    proxyHost: String,
    proxyPort: Int,
    canUseQrWeb: Boolean,
    onCabinetSynced: (Int) -> Unit,
    isSaving: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    snapshot: MutableState<CabinetSnapshot?>,
) {
    // Enabled only when no save is running and current.isCurrentUserAdmin is true, so a non-admin
    // sees the button but cannot press it and a save cannot be started twice.
    Button(
        onClick = {
            scope.launch {
                familyCabinetDialogSave(
                    localContext = context,
                    statusMessage = statusMessage,
                    errorMessage = errorMessage,
                    proxyHost = proxyHost,
                    proxyPort = proxyPort,
                    authManager = authManager,
                    isLoading = isLoading,
                    canUseQrWebFallback = canUseQrWeb,
                    onCabinetSynced = onCabinetSynced,
                    snapshot = snapshot,
                    isSaving = isSaving,
                    editedSnapshot = current,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(0.58f),
        enabled = !isSaving.value && current.isCurrentUserAdmin,
    ) {
        // The label switches to the saving string while isSaving.value is true and switches back
        // when it turns false.
        Text(
            stringResource(
                if (isSaving.value) R.string.cabinet_saving
                else R.string.cabinet_save
            ),
        )
    }

    // Labelled with the platform cancel string but runs a forced reload; it has no enabled check,
    // so it can be pressed during a save, and its full width makes it wrap below the 0.58-width
    // save button.
    Button(
        onClick = {
            scope.launch {
                familyCabinetDialogLoadCabinet(
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    statusMessage = statusMessage,
                    proxyHost = proxyHost,
                    proxyPort = proxyPort,
                    canUseQrWebFallback = canUseQrWeb,
                    authManager = authManager,
                    onCabinetSynced = onCabinetSynced,
                    snapshot = snapshot,
                    context = context,
                    refresh = true,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
    ) { Text(stringResource(android.R.string.cancel)) }
}
