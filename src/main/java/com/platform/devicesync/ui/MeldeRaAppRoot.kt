package com.platform.devicesync.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.platform.devicesync.AppDataResetter
import com.platform.devicesync.ICallService
import com.platform.devicesync.MainActivity
import com.platform.devicesync.R
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.provisioning.VpnAwaiter
import com.platform.devicesync.provisioning.slotOf
import com.platform.devicesync.provisioning.writeUiConfig
import com.platform.devicesync.repository.MissedCallsRepository
import com.platform.devicesync.service.CallService
import com.platform.devicesync.service.CallServiceState
import com.platform.devicesync.transport.PlatformNetworkService
import com.platform.devicesync.transport.TransportManager
import com.platform.devicesync.ui.theme.HotLineTheme
import com.platform.devicesync.ui.theme.PaletteColors
import com.platform.devicesync.ui.theme.PalettePreset
import com.platform.devicesync.update.UpdateChecker
import com.platform.devicesync.update.UpdateStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app: the provisioning screen until the device holds credentials, then the main screen. */
@Composable
fun MeldeRaAppRoot(
    context: Context,
    transportManager: TransportManager,
    vpnPermissionGranted: Boolean,
    onRequestVpnPermission: () -> Unit,
    themeDarkEnabled: Boolean,
) {
    // One prefs handle per context, kept across recompositions.
    val prefs = remember(context) { context.getSharedPreferences("hotline", Context.MODE_PRIVATE) }
    // Provisioned needs both a non-blank access token and a non-blank my_id.
    fun isProvisioned() = !prefs.getString("access_token", null).isNullOrBlank() && !prefs.getString("my_id", null).isNullOrBlank()
    var provisioned by remember { mutableStateOf(isProvisioned()) }
    val prefsVersion = remember { mutableIntStateOf(0) }
    DisposableEffect(prefs) {
        // Only a wipe turns the main screen off here; turning it on is onProvisioned's, once provisioning has run to its end.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            if (!isProvisioned()) provisioned = false
            // Any pref change bumps this counter, so the palette and the contact list are read
            // again.
            prefsVersion.intValue++
        }
        // SharedPreferences keeps listeners only weakly. The disposable returned below keeps a
        // reference to this one.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        PreferencesListenerDisposable(prefs, listener)
    }
    // Recomputed only when the prefs counter changes.
    val palette = remember(prefsVersion.intValue) { myPalette(prefs) }
    HotLineTheme(darkTheme = themeDarkEnabled, palette = palette) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (provisioned) {
                    // A device provisioned earlier brings its transport back on start.
                    LaunchedEffect(vpnPermissionGranted) {
                        // Runs again whenever the permission flag changes. It only acts when
                        // permission is granted and the transport is not ready.
                        if (vpnPermissionGranted && !PlatformNetworkService.isReady()) transportManager.startSavedConfig()
                    }
                    // onReset hides the main screen at once, without waiting for the prefs
                    // listener.
                    MainScreen(context, prefs, prefsVersion.intValue, palette, onReset = { provisioned = false })
                } else {
                    ProvisioningScreen(context, prefs, transportManager, vpnPermissionGranted, onRequestVpnPermission) {
                        // Prefs are checked again instead of assuming success. If provisioning
                        // left no token or no id, this screen stays.
                        provisioned = isProvisioned()
                        CallService.startIfProvisioned(context, "provisioned")
                    }
                }
            }
        }
    }
}

/** This device's palette: its stored colours when all are there, else the preset named by `my_palette`. */
private fun myPalette(prefs: SharedPreferences): PaletteColors {
    // Reads the colour stored as "my_palette_<key>".
    fun hex(key: String) = prefs.getString("my_palette_$key", null)
    val preset = PalettePreset.fromName(prefs.getString("my_palette", null))
    // When fromHex gives null, the preset's colours are used in the same order.
    return PaletteColors.fromHex(
        hex("background"), hex("primary"), hex("success"), hex("danger"), hex("text_primary"),
        hex("surface"), hex("on_primary"), hex("on_success"), hex("on_danger"), hex("on_background"),
    ) ?: with(preset) {
        PaletteColors(
            getBackground(), getPrimary(), getSuccess(), getDanger(), getTextPrimary(),
            getSurface(), getOnPrimary(), getOnSuccess(), getOnDanger(), getOnBackground(),
        )
    }
}

/** QR text from the camera (a photo) or from an image in the gallery; errors as messages. */
@Composable
private fun rememberQrInput(context: Context, onText: (String) -> Unit, onError: (String) -> Unit): Pair<() -> Unit, () -> Unit> {
    fun deliver(bitmap: Bitmap?) {
        // A null bitmap means the camera returned no photo, and it is reported as cancelled.
        if (bitmap == null) return onError(context.getString(R.string.provisioning_qr_scan_canceled))
        decodeQr(bitmap).onSuccess(onText).onFailure {
            // NotFoundException means no QR code was found in the image. Any other failure is
            // reported as a read error.
            onError(context.getString(if (it is NotFoundException) R.string.provisioning_qr_not_found else R.string.provisioning_qr_read_error))
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { deliver(it) }
    // The camera opens only after permission is granted. A refusal is reported as an error.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else onError(context.getString(R.string.camera_permission_required))
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult onError(context.getString(R.string.provisioning_qr_scan_canceled))
        // A failure to open or decode the image, including a null stream, reports a decode error.
        val bitmap = runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
            ?: return@rememberLauncherForActivityResult onError(context.getString(R.string.provisioning_decode_image_error))
        deliver(bitmap)
    }
    // Permission is requested only when the camera permission is not already held.
    val scan = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera.launch(null)
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
    // The first function scans, the second imports from the gallery. MainScreen uses only the
    // first.
    return scan to { gallery.launch("image/*") }
}

internal fun decodeQr(bitmap: Bitmap): Result<String> = runCatching {
    // One ARGB int per pixel, with a row stride equal to the width; a 640×480 image gives 307,200
    // ints.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // ZXing throws when there is no code or it cannot be read, and runCatching turns that into a
    // failure result.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}

@Composable
private fun ProvisioningScreen(
    context: Context,
    prefs: SharedPreferences,
    transportManager: TransportManager,
    vpnPermissionGranted: Boolean,
    onRequestVpnPermission: () -> Unit,
    onProvisioned: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val errorState = remember { mutableStateOf<String?>(null) }
    val statusState = remember { mutableStateOf<String?>(null) }
    // The status is set before the coroutine starts, so both buttons disable at once.
    val (scan, importImage) = rememberQrInput(context, onText = { text ->
        statusState.value = "processing_image"
        scope.launch {
            ProvisioningCoroutine(text, prefs, transportManager, context, onProvisioned, errorState, statusState).run()
        }
    }, onError = { errorState.value = it })

    Text(stringResource(R.string.provisioning_title), style = MaterialTheme.typography.headlineMedium)
    Text(stringResource(R.string.provisioning_scan_prompt))
    if (!vpnPermissionGranted) {
        Text(stringResource(R.string.provisioning_vpn_permission_required))
        Button(onClick = onRequestVpnPermission) { Text(stringResource(R.string.enable)) }
    }
    // Both buttons stay disabled while any status is shown.
    val busy = statusState.value != null
    Button(onClick = scan, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.scan_qr)) }
    OutlinedButton(onClick = importImage, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.import_qr_from_gallery)) }
    statusState.value?.let { CabinetMessageCard(stringResource(provisioningStatusText(it)), isError = false) }
    errorState.value?.let { CabinetMessageCard(it, isError = true) }
}

/**
 * Unknown codes show the generic status.
 */
private fun provisioningStatusText(code: String): Int = when (code) {
    "validating" -> R.string.provisioning_status_validating
    "connecting_lobby" -> R.string.provisioning_status_connecting_lobby
    "exchanging_token" -> R.string.provisioning_status_exchanging_token
    "saving" -> R.string.provisioning_status_saving
    "restarting_vpn" -> R.string.provisioning_status_restarting_vpn
    "syncing_entry_policy" -> R.string.provisioning_status_syncing_entry_policy
    "ready" -> R.string.provisioning_status_ready
    "processing_image" -> R.string.provisioning_status_processing_image
    else -> R.string.provisioning_status_generic
}

@Composable
private fun MainScreen(context: Context, prefs: SharedPreferences, prefsVersion: Int, palette: PaletteColors, onReset: () -> Unit) {
    val scope = rememberCoroutineScope()
    val callService = remember { mutableStateOf<ICallService?>(null) }
    val callState = remember { mutableStateOf<CallServiceState>(CallServiceState.Idle()) }
    // The binder attach is posted to the main looper rather than run during composition.
    DisposableEffect(Unit) {
        val handler = Handler(Looper.getMainLooper())
        val callback = BinderCallback(handler, CallService.json) { callState.value = it }
        val attach = AttachRunnable(handler, callService, callback)
        handler.post(attach)
        BinderDisposable(handler, attach, callback, callService)
    }
    // Asks CallService to start each time the main screen is entered.
    LaunchedEffect(Unit) { CallService.startIfProvisioned(context, "ui") }

    val missedCalls = remember { MissedCallsRepository(context) }
    val missedVersion = remember { mutableIntStateOf(0) }
    DisposableEffect(missedCalls) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> missedVersion.intValue++ }
        missedCalls.registerChangeListener(listener)
        MissedCallsListenerDisposable(missedCalls, listener)
    }
    // Read once when composed; my_id changes after that are not picked up here.
    val myId = remember { mutableStateOf(prefs.getString("my_id", null).orEmpty()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refresh(context, prefs, missedCalls, myId) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    var showCabinet by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val checker = remember { UpdateChecker(context) }
    var update by remember { mutableStateOf<UpdateStatus?>(null) }
    LaunchedEffect(Unit) { update = runCatching { checker.checkForUpdates() }.getOrNull() }
    val (scanWebLogin, _) = rememberQrInput(context, onText = { text ->
        val handled = handleWebLoginQr(text, prefs, scope, context, CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT,
            setStatus = { message = it }, setError = { it?.let { error -> message = error } })
        if (!handled) Toast.makeText(context, context.getString(R.string.web_login_invalid_qr), Toast.LENGTH_SHORT).show()
    }, onError = { message = it })

    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
    val state = callState.value
    val idle = state as? CallServiceState.Idle
    // Only an idle state that is not yet connected shows "connecting". Any call state shows ready.
    Text(stringResource(if (idle == null || idle.connectionReady) R.string.connection_ready else R.string.connection_connecting))
    CallPanel(state, callService.value, prefs, palette)

    // The contacts are read again whenever the slot prefs or the missed calls change.
    key(prefsVersion, missedVersion.intValue) {
        ContactRole.entries.filter { it.slot != null }.forEach { role ->
            val slot = role.slot!!
            val userId = prefs.getString("slot${slot}_user_id", null).orEmpty()
            // A slot without a user id gets no button.
            if (userId.isBlank()) return@forEach
            val name = prefs.getString("slot${slot}_name", null).orEmpty().ifBlank { stringResource(role.labelRes) }
            Button(
                onClick = {
                    callService.value?.startOutgoingCall(userId)
                    val token = prefs.getString("access_token", null).orEmpty()
                    scope.launch(Dispatchers.IO) { missedCalls.markSeen(userId, token) }
                },
                enabled = idle != null && callService.value != null,
                modifier = Modifier.fillMaxWidth().height(72.dp),
            ) {
                ContactPillContent(
                    label = name,
                    fontSize = 22.sp,
                    missedCallCount = missedCalls.unseenCount(userId),
                    isBusy = idle?.busyByUserId?.get(userId) == true,
                    presenceStatus = idle?.presenceStatusByUserId?.get(userId).orEmpty(),
                    isOnline = idle?.presenceByUserId?.get(userId) == true,
                )
            }
        }
    }
    message?.let { CabinetMessageCard(it, isError = false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { showCabinet = true }) { Text(stringResource(R.string.cabinet_open_button)) }
        OutlinedButton(onClick = { showSettings = true }) { Text(stringResource(R.string.settings_button_label)) }
    }
    OutlinedButton(onClick = scanWebLogin) { Text(stringResource(R.string.web_login_button)) }

    FamilyCabinetDialog(
        visible = showCabinet,
        accessToken = prefs.getString("access_token", null).orEmpty(),
        proxyHost = CoreConfig.LOCALHOST,
        proxyPort = CoreConfig.LOCAL_SOCKS_PORT,
        canUseQrWeb = true,
        onOpenWebLogin = { showCabinet = false; scanWebLogin() },
        onClose = { showCabinet = false },
        onCabinetSynced = { version ->
            callService.value?.requestUiConfigSync("family_cabinet", version)
            val token = prefs.getString("access_token", null).orEmpty()
            scope.launch(Dispatchers.IO) {
                // The admin flag is stored only on success, so a failure keeps the previous value.
                runCatching { isFamilyAdminForSyncUiConfig(token, myId) }.onSuccess { prefs.edit().putBoolean("is_family_admin", it).apply() }
            }
        },
    )
    update?.let { status ->
        UpdateDialog(status, onUpdate = { checker.openDownloadPage(status.downloadPage) }, onDismiss = {
            checker.markDismissed()
            update = null
        })
    }
    // Data is reset before onReset hides the main screen.
    if (showSettings) SettingsDialog(context, onClose = { showSettings = false }, onClearData = {
        showSettings = false
        AppDataResetter.resetForReprovision(context)
        onReset()
    })
}

/**
 * Refresh on resume, once the transport is ready: the ui-config into the slot prefs (a version still
 * short of a pending one keeps it pending), the admin flag and the server's missed calls. A
 * deactivated device opens the app so.
 */
private suspend fun refresh(context: Context, prefs: SharedPreferences, missedCalls: MissedCallsRepository, myId: MutableState<String>) {
    // Without a token there is nothing to refresh.
    val token = prefs.getString("access_token", null) ?: return
    // A wait that throws counts as not ready.
    val ready = runCatching { VpnAwaiter.awaitReady(context.applicationContext, UpdateChecker.VPN_READY_TIMEOUT_MS) }.getOrDefault(false)
    if (!ready) return
    withContext(Dispatchers.IO) {
        runCatching { loadUiConfig(token) }.onSuccess { config ->
            val pending = prefs.getInt("pending_config_version", 0)
            prefs.edit().apply {
                writeUiConfig(this, config, myId.value)
                if (config.version < pending) putInt("pending_config_version", pending)
            }.apply()
        }.onFailure {
            // Only the "device_deactivated" failure opens the app. Other failures leave the slot
            // prefs as they were.
            if (it.message == "device_deactivated") {
                // FLAG_ACTIVITY_NEW_TASK is needed because this context need not be an Activity.
                context.startActivity(Intent().setClassName(context, "com.platform.devicesync.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("device_deactivated", true)
                    .putExtra(MainActivity.EXTRA_SENDER_TOKEN, MainActivity.SENDER_TOKEN))
            }
        }
        // The admin flag and missed calls run even when the ui-config load failed. Each one stores
        // only on success.
        runCatching { isFamilyAdminForRefresh(token, myId) }.onSuccess { prefs.edit().putBoolean("is_family_admin", it).apply() }
        runCatching { fetchServerMissedCalls(token) }.onSuccess(missedCalls::merge)
    }
}

@Composable
private fun CallPanel(state: CallServiceState, service: ICallService?, prefs: SharedPreferences, palette: PaletteColors) {
    val answerColors = ButtonDefaults.buttonColors(containerColor = Color(palette.success), contentColor = Color(palette.onSuccess))
    val hangupColors = ButtonDefaults.buttonColors(containerColor = Color(palette.danger), contentColor = Color(palette.onDanger))
    // Shows the slot's name when there is a non-blank one, else the raw user id.
    fun nameOf(userId: String) = slotOf(prefs, userId)
        ?.let { prefs.getString("slot${it}_name", null) }?.takeIf { it.isNotBlank() } ?: userId
    when (state) {
        is CallServiceState.OutgoingPreparing, is CallServiceState.OutgoingRinging -> {
            Text(stringResource(if (state is CallServiceState.OutgoingPreparing) R.string.call_status_dialing else R.string.call_status_calling))
            Button(onClick = { service?.hangup() }, colors = hangupColors) { Text(stringResource(R.string.end_call)) }
        }
        is CallServiceState.IncomingRinging -> {
            Text(stringResource(R.string.incoming_call_from, nameOf(state.fromUser)), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { service?.acceptIncomingCall() }, colors = answerColors) { Text(stringResource(R.string.answer)) }
                OutlinedButton(onClick = { service?.rejectIncomingCall() }, colors = hangupColors) { Text(stringResource(R.string.reject)) }
            }
        }
        is CallServiceState.Active -> {
            Text(nameOf(state.remoteUser), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { service?.hangup() }, colors = hangupColors) { Text(stringResource(R.string.end_call)) }
                // Toggles against the speaker state in the current call state.
                OutlinedButton(onClick = { service?.setSpeakerphone(!state.isSpeakerphoneOn) }) {
                    Text(stringResource(if (state.isSpeakerphoneOn) R.string.speaker_off else R.string.speaker_on))
                }
            }
        }
        is CallServiceState.RuntimeVersionMismatch -> {
            Text(stringResource(R.string.runtime_update_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.runtime_update_message))
            Text(stringResource(R.string.runtime_update_required_version, state.requiredVersion))
        }
        is CallServiceState.Idle -> Unit
    }
}

@Composable
private fun SettingsDialog(context: Context, onClose: () -> Unit, onClearData: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    var tool by remember { mutableStateOf<String?>(null) }
    // A tool dialog replaces the settings dialog, and closing it returns to settings.
    when (tool) {
        "report" -> return DebugReportDialog(context) { tool = null }
        "probes" -> return NetworkProbesDialog(context) { tool = null }
    }
    // The confirmation replaces the settings dialog. Dismissing it returns to settings, and
    // confirming runs onClearData.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.clear_data_confirm_title)) },
            text = { Text(stringResource(R.string.clear_data_confirm_message)) },
            confirmButton = { TextButton(onClick = onClearData) { Text(stringResource(R.string.clear_data_confirm_yes)) } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.clear_data_confirm_no)) } },
        )
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.settings_title)) },
        text = {
            Column {
                TextButton(onClick = { tool = "report" }) { Text(stringResource(R.string.debug_report_button)) }
                TextButton(onClick = { tool = "probes" }) { Text(stringResource(R.string.network_probes_button)) }
                TextButton(onClick = { confirm = true }) { Text(stringResource(R.string.settings_clear_data)) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.settings_close)) } },
    )
}
