/*
 * Shows a Material 3 alert dialog that announces an app or runtime update described by an
 * UpdateStatus, where isRequired switches the title, body, confirm label and whether the dialog
 * can be closed. It keeps no state of its own beyond the body's scroll position, so the caller
 * decides when it is shown and must react to onUpdate or onDismiss to hide it.
 */
package com.platform.devicesync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.platform.devicesync.R
import com.platform.devicesync.update.UpdateStatus

@Composable
fun UpdateDialog(
    status: UpdateStatus,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // For force-update: no dismiss button, no back dismiss
    val dismissable = !status.isRequired

    // onDismissRequest fires on back press or a tap outside; the guard turns both into no-ops for
    // a required update.
    AlertDialog(
        onDismissRequest = { if (dismissable) onDismiss() },
        title = {
            Text(
                text = if (status.isRequired) stringResource(R.string.update_required_title)
                else stringResource(R.string.update_available_title)
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // A required update shows only the fixed message and hides the version details,
                // even when app or runtime are set.
                if (status.isRequired) {
                    Text(stringResource(R.string.update_required_message))
                } else {
                    // When app and runtime are both null on an optional update, the body is empty
                    // and only the title and buttons remain.
                    status.app?.let { info ->
                        Text(stringResource(R.string.update_version_label, info.versionName))
                        // Release notes are shown as one bulleted line and omitted entirely when
                        // null.
                        info.releaseNotes?.let { notes ->
                            Text("• $notes")
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.update_launch_installer_note),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The runtime line is independent of app and can appear alone or below
                    // the app details.
                    status.runtime?.let { info ->
                        Spacer(Modifier.height(8.dp))
                        // The 8dp spacer above is emitted even when app is null, leaving a small
                        // gap at the top of the body.
                        Text(stringResource(R.string.update_runtime_available, info.versionName))
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onUpdate) {
                Text(
                    if (status.isRequired) stringResource(R.string.update_now)
                    else stringResource(R.string.update)
                )
            }
        },
        dismissButton = {
            if (dismissable) {
                // For a required update this slot emits nothing, so the confirm button is the only
                // way out.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.later))
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
