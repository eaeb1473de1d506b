/*
 * Shows a full-width modal where a family admin reviews and edits a shared cabinet: family
 * details, codec and squelch modes, and each slot's member name and palette, plus invite and
 * reprovision QR codes. The remembered state holders in FamilyCabinetDialog are handed to suspend
 * helpers (loadCabinet, save, createQr). These helpers clear the messages, run the network call on
 * Dispatchers.IO through runWithAppSession, and write either the result or a classified error
 * string back into that state. Edits change only the in-memory snapshot until save compares
 * current against original fields, sends it, and quietly reloads so the originals match the server
 * again. Pickers, the confirm step and the QR dialog are each driven by a nullable state value:
 * setting it opens the dialog and clearing it closes it. QR images arrive as base64 data and can
 * be written to Downloads through MediaStore or shared from the cache through FileProvider.
 */
package com.platform.devicesync.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.platform.devicesync.R
import com.platform.devicesync.auth.AuthManager
import com.platform.devicesync.provisioning.FamilyApiClient
import com.platform.devicesync.ui.theme.PalettePreset
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The value strings are what is stored in currentCodecMode and compared by the picker. A mode the
 * server returns that is not listed here is still displayed, as its raw value, by
 * selectedOptionLabel.
 */
private val codecOptions = listOf(
    CabinetOption("1.5k", R.string.cabinet_sound_quality_economy),
    CabinetOption("3k", R.string.cabinet_sound_quality_standard),
    CabinetOption("6k", R.string.cabinet_sound_quality_high)
)

/**
 * Same role as codecOptions, but for currentSqlMode. The order of the list is the order the rows
 * appear in the picker.
 */
private val squelchOptions = listOf(
    CabinetOption("off", R.string.cabinet_noise_reduction_none),
    CabinetOption("soft", R.string.cabinet_noise_reduction_gentle),
    CabinetOption("balanced", R.string.cabinet_noise_reduction_normal),
    CabinetOption("aggressive", R.string.cabinet_noise_reduction_strong)
)

@Composable
fun FamilyCabinetDialog(
    visible: Boolean,
    accessToken: String,
    proxyHost: String,
    proxyPort: Int,
    canUseQrWeb: Boolean,
    onOpenWebLogin: () -> Unit,
    onClose: () -> Unit,
    onCabinetSynced: (Int) -> Unit
) {
    // Because of this early return, every remember below leaves composition while the dialog is
    // hidden. Showing it again starts with fresh state and triggers a new load.
    if (!visible) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so the instance is fetched once per context rather than on every
    // recomposition.
    val authManager = remember(context) { AuthManager.getInstance(context) }
    // Stays null until the first successful load. While it is null, the cards and pickers have
    // nothing to show or edit.
    val snapshot = remember { mutableStateOf<CabinetSnapshot?>(null) }
    // Starts true so the spinner is visible on first open, before the LaunchedEffect has run.
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // One of "codec", "sql" or "palette" while a picker is open.
    val activePicker = remember { mutableStateOf<String?>(null) }
    // Holds the slot whose palette is being picked. The palette picker renders only while this
    // value and activePicker == "palette" are both set.
    val palettePickerSlot = remember { mutableStateOf<Int?>(null) }
    // A non-null slot shows the reprovision confirmation. Nothing is requested from the server
    // until the user confirms.
    val reprovisionSlot = remember { mutableStateOf<Int?>(null) }
    // A non-null value shows the QR dialog. createQr sets it and dismissing the dialog clears it.
    val qrDialog = remember { mutableStateOf<CabinetQrDialogState?>(null) }

    // accessToken serves only as the restart key. The token actually sent comes from authManager
    // inside runWithAppSession, so a new token reloads the cabinet but is not itself passed along.
    LaunchedEffect(accessToken) {
        reloadCabinet(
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
        )
    }

    // usePlatformDefaultWidth = false lets the Surface fill the screen width minus its 16dp
    // padding, instead of using the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(24.dp)
        ) {
            // The column scrolls because the member list grows with the number of drafts and can
            // exceed the screen height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both cards can show at once. Each loader clears both messages before it starts,
                // so old messages do not outlive a new request.
                errorMessage.value?.let { CabinetMessageCard(it, isError = true) }
                statusMessage.value?.let { CabinetMessageCard(it, isError = false) }
                // Read once per recomposition, so every card below sees the same snapshot
                // instance.
                val current = snapshot.value
                // If the load fails, isLoading ends false and current stays null. Only the error
                // card and the two bottom buttons remain.
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                } else if (current != null) {
                    // Only admins can edit, and nobody can edit while a save is running. This
                    // disables the audio pickers, the member fields and the save button together.
                    val canEdit = current.isCurrentUserAdmin && !isSaving.value
                    // Read-only summary. It never writes to the snapshot.
                    CabinetInfoCard(current)
                    // Clicks here only choose which picker opens. The picker dialogs further down
                    // write the chosen value into the snapshot.
                    CabinetAudioCard(
                        current = current,
                        canEdit = canEdit,
                        onCodecClick = { activePicker.value = "codec" },
                        onSqlClick = { activePicker.value = "sql" },
                        selectedOptionLabel = { options, value -> selectedOptionLabel(context, options, value) }
                    )
                    // Every keystroke in a name field replaces the whole snapshot through
                    // updateSlot. The field then recomposes from the new draft.
                    CabinetMembersCard(
                        snapshot = current,
                        isSaving = isSaving.value,
                        onNameChange = { slot, name -> updateSlot(snapshot, slot) { it.copy(name = name) } },
                        onPaletteClick = { slot ->
                            palettePickerSlot.value = slot
                            activePicker.value = "palette"
                        },
                        onInvite = { slot ->
                            scope.launch {
                                createQr(
                                    errorMessage = errorMessage,
                                    statusMessage = statusMessage,
                                    proxyHost = proxyHost,
                                    proxyPort = proxyPort,
                                    authManager = authManager,
                                    context = context,
                                    qrDialog = qrDialog,
                                    slotNumber = slot,
                                    reprovision = false
                                )
                            }
                        },
                        onReprovision = { slot -> reprovisionSlot.value = slot }
                    )
                    // FlowRow wraps the action buttons onto further lines when they do not fit the
                    // width.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CabinetActionButtons(
                            current = current,
                            scope = scope,
                            context = context,
                            authManager = authManager,
                            proxyHost = proxyHost,
                            proxyPort = proxyPort,
                            canUseQrWeb = canUseQrWeb,
                            onCabinetSynced = onCabinetSynced,
                            isSaving = isSaving,
                            statusMessage = statusMessage,
                            errorMessage = errorMessage,
                            isLoading = isLoading,
                            snapshot = snapshot
                        )
                    }
                }
                // Shown whether or not the load succeeded, so the user can still reach web login
                // after an error.
                TextButton(onClick = onOpenWebLogin, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.cabinet_open_web_login))
                }
                // Closes through the same callback as a tap outside or the back button.
                TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.cabinet_close))
                }
            }
        }
    }

    // Pickers are rendered after the main Dialog as separate Dialog windows, so they appear on top
    // of it. A choice only edits the local snapshot; nothing is saved until save runs.
    when (activePicker.value) {
        "codec" -> {
            // With a null snapshot, onSelect leaves it null because the copy is skipped. The
            // picker still closes.
            SelectionDialog(
                title = stringResource(R.string.cabinet_sound_quality),
                options = codecOptions,
                selectedValue = snapshot.value?.currentCodecMode,
                onSelect = { value ->
                    snapshot.value = snapshot.value?.copy(currentCodecMode = value)
                    activePicker.value = null
                },
                onDismiss = { activePicker.value = null }
            )
        }

        "sql" -> {
            // Mirrors the codec picker but writes currentSqlMode.
            SelectionDialog(
                title = stringResource(R.string.cabinet_noise_reduction),
                options = squelchOptions,
                selectedValue = snapshot.value?.currentSqlMode,
                onSelect = { value ->
                    snapshot.value = snapshot.value?.copy(currentSqlMode = value)
                    activePicker.value = null
                },
                onDismiss = { activePicker.value = null }
            )
        }

        else -> Unit
    }

    // Handled outside the when because it also needs palettePickerSlot.
    if (activePicker.value == "palette") {
        // The options come from PalettePreset.entries. Each value is the preset name, which is
        // what gets stored in the draft's palette field. The label comes from paletteLabelRes.
        palettePickerSlot.value?.let { slot ->
            SelectionDialog(
                title = stringResource(R.string.cabinet_palette),
                options = PalettePreset.entries.map { preset ->
                    CabinetOption(preset.getPresetName(), paletteLabelRes(preset.getPresetName()))
                },
                selectedValue = snapshot.value?.drafts?.firstOrNull { it.slot == slot }?.palette,
                onSelect = { value ->
                    updateSlot(snapshot, slot) { it.copy(palette = value) }
                    palettePickerSlot.value = null
                    activePicker.value = null
                },
                onDismiss = {
                    palettePickerSlot.value = null
                    activePicker.value = null
                }
            )
        }
    }

    // The slot number is formatted into the confirmation message so the user sees which slot will
    // be reprovisioned.
    reprovisionSlot.value?.let { slot ->
        ConfirmDialog(
            title = stringResource(R.string.cabinet_reprovision_confirm_title),
            message = stringResource(R.string.cabinet_reprovision_confirm_message, slot),
            onConfirm = {
                reprovisionSlot.value = null
                scope.launch {
                    // reprovisionSlot is cleared before launching, so the confirmation closes at
                    // once. The result appears later as the QR dialog or as an error card.
                    createQr(
                        errorMessage = errorMessage,
                        statusMessage = statusMessage,
                        proxyHost = proxyHost,
                        proxyPort = proxyPort,
                        authManager = authManager,
                        context = context,
                        qrDialog = qrDialog,
                        slotNumber = slot,
                        reprovision = true
                    )
                }
            },
            onDismiss = { reprovisionSlot.value = null }
        )
    }

    // onSave and onShare return their outcome so the QR dialog can report it in its own message
    // line.
    qrDialog.value?.let { state ->
        CabinetQrDialog(
            state = state,
            onDismiss = { qrDialog.value = null },
            onSave = { payload ->
                saveQrToDownloads(context, payload)
            },
            onShare = { payload ->
                shareQr(context, payload)
            }
        )
    }
}

// Retries once with a refreshed token when the server rejects the current one with 401.
private suspend fun <T> runWithAppSession(
    authManager: AuthManager,
    block: suspend (String) -> T
): T {
    // With no stored token, nothing is requested. The exception is mapped to the session-expired
    // message by classifyError.
    val token = authManager.getAccessToken() ?: throw AppSessionExpiredException()
    return try {
        // On success, the token is neither refreshed nor checked again.
        block(token)
    } catch (e: FamilyApiClient.ApiException) {
        // Any status other than 401 is rethrown untouched. For example, a 409 conflict reaches
        // classifyError without triggering a refresh.
        if (e.statusCode != 401) throw e
        val refreshed = authManager.refreshAccessToken() ?: throw AppSessionExpiredException()
        // The retry is not wrapped. If it also returns 401, that exception propagates, and
        // classifyError turns it into the session-expired message as well.
        block(refreshed)
    }
}

/**
 * Shared by the first load and by the quiet reload after a save. Only showLoading differs between
 * the two.
 */
private suspend fun loadCabinet(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    proxyHost: String,
    proxyPort: Int,
    canUseQrWeb: Boolean,
    authManager: AuthManager,
    onCabinetSynced: (Int) -> Unit,
    snapshot: MutableState<CabinetSnapshot?>,
    context: Context,
    showLoading: Boolean
) {
    // When showLoading is false, the current cards stay visible during the reload instead of
    // switching to the spinner.
    if (showLoading) {
        isLoading.value = true
    }
    // Both messages are cleared up front. Callers that want a message after the reload must
    // therefore set it after this returns, as save does.
    errorMessage.value = null
    statusMessage.value = null
    // runCatching turns any failure, including a missing session, into an error string, so the
    // dialog never crashes on a bad response.
    runCatching {
        runWithAppSession(authManager) { token ->
            withContext(Dispatchers.IO) {
                loadCabinetSnapshot(
                    proxyHost = proxyHost,
                    proxyPort = proxyPort,
                    accessToken = token,
                    canUseQrWeb = canUseQrWeb
                )
            }
        }
    }.onSuccess { loaded ->
        snapshot.value = loaded
        // Reports the server's uiConfig version to the host after each successful load, including
        // the reload that follows a save.
        onCabinetSynced(loaded.uiConfig.version)
    }.onFailure { throwable ->
        errorMessage.value = classifyError(context, throwable)
    }
    // Reset on both success and failure, so the spinner never stays on after an error.
    isLoading.value = false
}

/**
 * Entry point for callers outside this file. It only reorders the arguments to match save, passing
 * editedSnapshot as the snapshot to send.
 */
internal suspend fun familyCabinetDialogSave(
    localContext: Context,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    proxyHost: String,
    proxyPort: Int,
    authManager: AuthManager,
    isLoading: MutableState<Boolean>,
    canUseQrWebFallback: Boolean,
    onCabinetSynced: (Int) -> Unit,
    snapshot: MutableState<CabinetSnapshot?>,
    isSaving: MutableState<Boolean>,
    editedSnapshot: CabinetSnapshot
) = save(
    localContext, statusMessage, isSaving, errorMessage, proxyHost, proxyPort, authManager,
    isLoading, canUseQrWebFallback, onCabinetSynced, snapshot, editedSnapshot
)

/**
 * Entry point for callers outside this file. refresh is passed on as showLoading, so true shows
 * the spinner during the load.
 */
internal suspend fun familyCabinetDialogLoadCabinet(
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
    refresh: Boolean
) = loadCabinet(
    isLoading, errorMessage, statusMessage, proxyHost, proxyPort, canUseQrWebFallback,
    authManager, onCabinetSynced, snapshot, context, showLoading = refresh
)

/**
 * current is the edited snapshot to send. The snapshot state is replaced by the reload only after
 * the server accepts it.
 */
private suspend fun save(
    context: Context,
    statusMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    proxyHost: String,
    proxyPort: Int,
    authManager: AuthManager,
    isLoading: MutableState<Boolean>,
    canUseQrWeb: Boolean,
    onCabinetSynced: (Int) -> Unit,
    snapshot: MutableState<CabinetSnapshot?>,
    current: CabinetSnapshot
) {
    // Returns before isSaving is touched, so an unchanged snapshot makes no network call and
    // leaves editing enabled.
    if (!current.hasChanges()) {
        statusMessage.value = context.getString(R.string.cabinet_no_changes)
        return
    }

    // Setting isSaving disables the pickers, the name fields and the palette rows for the whole
    // request, through canEdit.
    isSaving.value = true
    errorMessage.value = null
    statusMessage.value = null
    runCatching {
        runWithAppSession(authManager) { token ->
            withContext(Dispatchers.IO) {
                // The request is sent with the token that runWithAppSession supplies, which may be
                // the refreshed one after a 401.
                saveCabinetSnapshot(current, proxyHost, proxyPort, token)
            }
        }
    }.onSuccess { result ->
        // The reload replaces the snapshot with server data, so the original* fields match what
        // was just saved and hasChanges() is false again. It clears the messages, so the saved
        // message is set after it.
        loadCabinet(
            isLoading = isLoading,
            errorMessage = errorMessage,
            statusMessage = statusMessage,
            proxyHost = proxyHost,
            proxyPort = proxyPort,
            canUseQrWeb = canUseQrWeb,
            authManager = authManager,
            onCabinetSynced = onCabinetSynced,
            snapshot = snapshot,
            context = context,
            showLoading = false
        )
        // priorityApplied selects the alternative saved message. Both messages include the version
        // number the server returned.
        statusMessage.value = if (result.priorityApplied) {
            context.getString(R.string.cabinet_saved_phone_wins, result.newVersion)
        } else {
            context.getString(R.string.cabinet_saved, result.newVersion)
        }
    }.onFailure { throwable ->
        errorMessage.value = classifyError(context, throwable)
    }
    // Reset after success or failure. On success it runs only after the reload, so editing resumes
    // on fresh server data.
    isSaving.value = false
}

/**
 * Every draft whose slot matches is transformed and all others are kept. If no draft has that
 * slot, the snapshot is still replaced, with equal contents.
 */
private fun updateSlot(
    snapshot: MutableState<CabinetSnapshot?>,
    slot: Int,
    transform: (CabinetSlotDraft) -> CabinetSlotDraft
) {
    // Before the first load there is nothing to edit, so the call does nothing.
    val current = snapshot.value ?: return
    snapshot.value = current.copy(
        drafts = current.drafts.map { draft ->
            if (draft.slot == slot) transform(draft) else draft
        }
    )
}

/**
 * Compares values exactly, with no trimming. For example, a name edited from "Ann" to "Ann "
 * counts as a change, and typing a name back to its original value makes it unchanged again.
 */
private fun CabinetSnapshot.hasChanges(): Boolean =
    currentCodecMode != originalCodecMode ||
        currentSqlMode != originalSqlMode ||
        drafts.any { it.name != it.originalName || it.palette != it.originalPalette }

/**
 * Unlike save, this sets no busy flag. The buttons stay enabled while the request runs.
 */
private suspend fun createQr(
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    proxyHost: String,
    proxyPort: Int,
    authManager: AuthManager,
    context: Context,
    qrDialog: MutableState<CabinetQrDialogState?>,
    slotNumber: Int,
    reprovision: Boolean
) {
    // Old messages are cleared so an earlier error is not shown next to the new QR.
    errorMessage.value = null
    statusMessage.value = null
    runCatching {
        runWithAppSession(authManager) { token ->
            withContext(Dispatchers.IO) {
                // reprovision and slotNumber go straight to the request. The same call serves both
                // invites and reprovisioning.
                createQrPayload(
                    proxyHost = proxyHost,
                    proxyPort = proxyPort,
                    reprovision = reprovision,
                    accessToken = token,
                    slotNumber = slotNumber
                )
            }
        }
    }.onSuccess { payload ->
        qrDialog.value = CabinetQrDialogState(
            title = if (reprovision) {
                context.getString(R.string.cabinet_reprovision_title, payload.targetSlot)
            } else {
                context.getString(R.string.cabinet_invite_title, payload.targetSlot)
            },
            payload = payload,
            warning = context.getString(R.string.cabinet_qr_warning)
        )
    }.onFailure { throwable ->
        errorMessage.value = classifyError(context, throwable)
    }
}

/**
 * Maps a stored value to its localized label. For example, "3k" shows the standard-quality string,
 * while an unlisted value such as "12k" is shown as "12k".
 */
private fun selectedOptionLabel(
    context: Context,
    options: List<CabinetOption>,
    value: String
): String = options.firstOrNull { it.value == value }?.labelRes?.let(context::getString) ?: value

/**
 * The branches are checked in order. A 401 always means session expired whatever its errorCode.
 * "config_conflict" matches only together with status 409. Any other status falls through to the
 * errorCode checks, so a 409 with "no_free_slots" still gets the no-free-slots message.
 */
private fun classifyError(context: Context, throwable: Throwable): String = when (throwable) {
    is AppSessionExpiredException -> context.getString(R.string.cabinet_error_session_expired)
    is FamilyApiClient.ApiException -> when {
        throwable.statusCode == 401 -> context.getString(R.string.cabinet_error_session_expired)
        throwable.statusCode == 409 && throwable.errorCode == "config_conflict" ->
            context.getString(R.string.cabinet_error_conflict)
        throwable.errorCode == "admin_required" -> context.getString(R.string.cabinet_error_admin_required)
        // "forbidden" shares the admin-required message with "admin_required".
        throwable.errorCode == "forbidden" -> context.getString(R.string.cabinet_error_admin_required)
        throwable.errorCode == "active_invite_exists" -> context.getString(R.string.cabinet_error_active_invite_exists)
        throwable.errorCode == "slot_not_claimed" -> context.getString(R.string.cabinet_error_slot_not_claimed)
        throwable.errorCode == "admin_slot_reprovision_forbidden" ->
            context.getString(R.string.cabinet_error_admin_slot_reprovision_forbidden)
        throwable.errorCode == "no_free_slots" -> context.getString(R.string.cabinet_error_no_free_slots)
        else -> context.getString(R.string.cabinet_error_generic)
    }
    is FamilyApiClient.MalformedResponseException -> context.getString(R.string.cabinet_error_malformed)
    is IllegalStateException -> if (throwable.message == "device_deactivated") {
        context.getString(R.string.device_deactivated_default)
    } else {
        context.getString(R.string.cabinet_error_network)
    }
    else -> context.getString(R.string.cabinet_error_network)
}

@Composable
internal fun CabinetInfoCard(snapshot: CabinetSnapshot) {
    CabinetSection(title = stringResource(R.string.cabinet_family_section)) {
        // A blank summary name falls back to uiConfig.familyName, and to an empty string if that
        // is null. The label line is still shown either way.
        val familyName = snapshot.familySummary.name.ifBlank { snapshot.uiConfig.familyName ?: "" }
        Text(stringResource(R.string.cabinet_family_name, familyName))
        Text(
            stringResource(
                R.string.cabinet_plan_name,
                snapshot.familySummary.planName,
                snapshot.familySummary.memberLimit
            )
        )
        Text(stringResource(R.string.cabinet_config_version, snapshot.familySummary.configVersion))
        // The billing line is omitted when the summary carries no billing data.
        snapshot.familySummary.billing?.let { billing ->
            Text(stringResource(R.string.cabinet_billing_status, billing.status))
        }
    }
}

/**
 * selectedOptionLabel is passed in as a lambda because this composable has no Context of its own
 * to resolve labels with.
 */
@Composable
internal fun CabinetAudioCard(
    current: CabinetSnapshot,
    canEdit: Boolean,
    onCodecClick: () -> Unit,
    onSqlClick: () -> Unit,
    selectedOptionLabel: (List<CabinetOption>, String) -> String
) {
    // Both rows share canEdit, so neither mode can be changed by a non-admin or during a save.
    CabinetSection(title = stringResource(R.string.cabinet_sound_quality)) {
        OptionRow(
            label = stringResource(R.string.cabinet_sound_quality),
            value = selectedOptionLabel(codecOptions, current.currentCodecMode),
            enabled = canEdit,
            onClick = onCodecClick
        )
        OptionRow(
            label = stringResource(R.string.cabinet_noise_reduction),
            value = selectedOptionLabel(squelchOptions, current.currentSqlMode),
            enabled = canEdit,
            onClick = onSqlClick
        )
        Text(
            text = stringResource(R.string.cabinet_encryption_notice),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = stringResource(R.string.cabinet_apply_next_call),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CabinetMembersCard(
    snapshot: CabinetSnapshot,
    isSaving: Boolean,
    onNameChange: (Int, String) -> Unit,
    onPaletteClick: (Int) -> Unit,
    onInvite: (Int) -> Unit,
    onReprovision: (Int) -> Unit
) {
    // One card per draft, in list order. An empty draft list leaves only the section title.
    CabinetSection(title = stringResource(R.string.cabinet_members_section)) {
        snapshot.drafts.forEach { draft ->
            val canEdit = snapshot.isCurrentUserAdmin && !isSaving
            // Invite is offered only for unclaimed slots. It does not depend on isSaving, so it
            // stays available during a save.
            val canInvite = snapshot.isCurrentUserAdmin && !draft.isClaimed
            // Admin slots may only be reprovisioned on plan 99.
            val canReprovision = snapshot.isCurrentUserAdmin && draft.isClaimed &&
                (!draft.isAdmin || snapshot.familySummary.planId == 99)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = stringResource(R.string.cabinet_slot_title, draft.slot),
                    fontWeight = FontWeight.Bold
                )
                // Claimed or free status comes straight from the draft and is not editable here.
                Text(
                    stringResource(
                        if (draft.isClaimed) R.string.cabinet_slot_claimed else R.string.cabinet_slot_free
                    )
                )
                if (draft.isAdmin) {
                    Text(stringResource(R.string.cabinet_slot_admin))
                }
                // The field is bound to draft.name, so typing is visible only because onNameChange
                // writes the new name back into the snapshot.
                OutlinedTextField(
                    value = draft.name,
                    onValueChange = { onNameChange(draft.slot, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canEdit,
                    label = { Text(stringResource(R.string.cabinet_member_name)) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    singleLine = true
                )
                // The palette text comes from paletteLabelRes, so an unknown palette shows the
                // default label rather than failing.
                OptionRow(
                    label = stringResource(R.string.cabinet_palette),
                    value = stringResource(paletteLabelRes(draft.palette)),
                    enabled = canEdit,
                    onClick = { onPaletteClick(draft.slot) }
                )
                // An empty FlowRow simply takes no space when neither button applies.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (canInvite) {
                        Button(onClick = { onInvite(draft.slot) }) {
                            Text(stringResource(R.string.cabinet_invite_title, draft.slot))
                        }
                    }
                    if (canReprovision) {
                        OutlinedButton(onClick = { onReprovision(draft.slot) }) {
                            Text(stringResource(R.string.cabinet_reprovision_title, draft.slot))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Common card frame: a bold title above arbitrary content, spaced 10dp apart.
 */
@Composable
private fun CabinetSection(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            content()
        }
    }
}

/**
 * Errors use the theme's error colors and statuses use tertiary. Each pair of background and
 * foreground colors comes from the same role, so the text stays readable in both cases.
 */
@Composable
internal fun CabinetMessageCard(text: String, isError: Boolean) {
    val background = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary
    val foreground = if (isError) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onTertiary
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .padding(12.dp)
    ) {
        Text(text = text, color = foreground)
    }
}

@Composable
private fun OptionRow(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text = label, fontWeight = FontWeight.SemiBold)
        // When disabled, clickable ignores taps and the value is drawn in the outline color to
        // show that.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .padding(12.dp)
        ) {
            Text(
                text = value,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline
            )
        }
    }
}

/**
 * Choosing an option only calls onSelect. The dialog does not close itself; every caller closes it
 * by clearing its own state.
 */
@Composable
private fun SelectionDialog(
    title: String,
    options: List<CabinetOption>,
    selectedValue: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 4.dp) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The row and the radio button both call onSelect, so a tap anywhere on the row
                // counts. A null selectedValue leaves every radio unselected.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option.value) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = option.value == selectedValue,
                            onClick = { onSelect(option.value) }
                        )
                        Text(stringResource(option.labelRes))
                    }
                }
            }
        }
    }
}

/**
 * A tap outside, back, and Cancel all run onDismiss. Only OK runs onConfirm.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog has no state of its own. Its visibility depends entirely on the caller's state.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 4.dp) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(message)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(android.R.string.cancel))
                    }
                    TextButton(onClick = onConfirm) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            }
        }
    }
}

/**
 * onSave returns a file name or null, and onShare returns success. Both feed actionMessage, which
 * lives only as long as this dialog.
 */
@Composable
private fun CabinetQrDialog(
    state: CabinetQrDialogState,
    onDismiss: () -> Unit,
    onSave: (FamilyApiClient.CabinetQrPayload) -> String?,
    onShare: (FamilyApiClient.CabinetQrPayload) -> Boolean
) {
    // Decoding is remembered per base64 string, so recomposition does not decode again. Invalid
    // base64 yields null instead of throwing.
    val qrBytes = remember(state.payload.qrDataBase64) {
        runCatching { Base64.decode(state.payload.qrDataBase64, Base64.DEFAULT) }.getOrNull()
    }
    // decodeByteArray yields null for bytes that are not an image. Either kind of failure just
    // hides the image, and the rest of the dialog stays usable.
    val bitmap = remember(qrBytes) {
        qrBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 4.dp) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = state.title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = state.title,
                        modifier = Modifier.size(240.dp)
                    )
                }
                // A blank token is hidden rather than shown as an empty bold line.
                if (state.payload.tokenDisplay.isNotBlank()) {
                    Text(state.payload.tokenDisplay, fontWeight = FontWeight.Bold)
                }
                // formatExpiry returns the raw string when it cannot parse it, so an unexpected
                // format is still shown.
                Text(stringResource(R.string.cabinet_qr_expires, formatExpiry(state.payload.expiresAt)))
                Text(state.warning)
                actionMessage.value?.let { Text(it) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // onSave returns the saved file name, or null on failure.
                    TextButton(onClick = {
                        val name = onSave(state.payload)
                        actionMessage.value = if (name == null) {
                            context.getString(R.string.cabinet_qr_save_failed)
                        } else {
                            context.getString(R.string.cabinet_qr_saved, name)
                        }
                    }) {
                        Text(stringResource(R.string.cabinet_qr_save))
                    }
                    // A successful share clears any earlier message; a failed one says so.
                    TextButton(onClick = {
                        actionMessage.value = if (onShare(state.payload)) null else context.getString(R.string.cabinet_qr_share_failed)
                    }) {
                        Text(stringResource(R.string.cabinet_qr_share))
                    }
                    // OK only closes the dialog. Saving and sharing are separate actions.
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            }
        }
    }
}

/**
 * Uppercasing with Locale.US makes the match case-insensitive and independent of the device
 * language, so "nordic" and "NORDIC" resolve alike. Any unknown name falls back to the default
 * label.
 */
private fun paletteLabelRes(palette: String): Int = when (palette.uppercase(Locale.US)) {
    "NORDIC" -> R.string.cabinet_palette_nordic
    "DRACULA" -> R.string.cabinet_palette_dracula
    "HC_NIGHT" -> R.string.cabinet_palette_hc_night
    "LAVENDER" -> R.string.cabinet_palette_lavender
    "GRUVBOX" -> R.string.cabinet_palette_gruvbox
    "SOLARIZED" -> R.string.cabinet_palette_solarized
    "HC_DAY" -> R.string.cabinet_palette_hc_day
    else -> R.string.cabinet_palette_default
}

/**
 * Returns the display name on success and null at each failure point: bad base64, a failed insert,
 * a null output stream, or a write error. MediaStore.Downloads exists only from API 29.
 */
private fun saveQrToDownloads(context: Context, payload: FamilyApiClient.CabinetQrPayload): String? {
    val bytes = runCatching { Base64.decode(payload.qrDataBase64, Base64.DEFAULT) }.getOrNull() ?: return null
    // For slot 3 the name is "meldera-qr-slot-3-<yyyyMMdd-HHmmss>.png". The timestamp keeps
    // repeated saves from colliding.
    val fileName = "meldera-qr-slot-${payload.targetSlot}-${timestampSuffix()}.png"
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
        put(MediaStore.Downloads.MIME_TYPE, "image/png")
        // RELATIVE_PATH places the file in the shared Downloads folder, with no storage permission
        // requested here.
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
    // If openOutputStream returns null, use is skipped, the result is null, and the function
    // returns null just as it would on an exception.
    runCatching {
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(bytes)
        }
    }.getOrNull() ?: return null
    return fileName
}

/**
 * Returns false only when decoding or writing fails. True means the chooser was started, not that
 * anything was actually shared.
 */
private fun shareQr(context: Context, payload: FamilyApiClient.CabinetQrPayload): Boolean {
    val bytes = runCatching { Base64.decode(payload.qrDataBase64, Base64.DEFAULT) }.getOrNull() ?: return false
    // mkdirs creates the cache subfolder if it is missing and does nothing if it already exists.
    val dir = File(context.cacheDir, "shared_qr").apply { mkdirs() }
    // The name has no timestamp, so sharing the same slot again overwrites the earlier cached
    // file.
    val file = File(dir, "meldera-qr-slot-${payload.targetSlot}.png")
    runCatching {
        FileOutputStream(file).use { stream ->
            stream.write(bytes)
        }
    }.onFailure { return false }

    // The URI resolves only if a FileProvider with authority packageName + ".fileprovider" is
    // declared and covers this cache path.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI without storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK allows the chooser to start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.cabinet_qr_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return true
}

/**
 * Uses the device's default time zone. Locale.US keeps the digits ASCII so file names stay
 * consistent across languages.
 */
private fun timestampSuffix(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

// Falls back to the raw value when it cannot be parsed.
internal fun formatExpiry(raw: String): String = runCatching {
    // Expects milliseconds followed by a literal Z, read as UTC. A value without the fractional
    // part fails to parse, and the raw string is returned.
    val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    // Output uses the device locale and default time zone, so a UTC expiry is shown in the user's
    // local time.
    val output = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    // If parse returns null rather than throwing, the current time is formatted instead.
    output.format(parser.parse(raw) ?: Date())
}.getOrDefault(raw)
