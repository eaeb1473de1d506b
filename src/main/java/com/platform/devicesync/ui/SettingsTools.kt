package com.platform.devicesync.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.platform.devicesync.R
import com.platform.devicesync.auth.AuthManager
import com.platform.devicesync.config.CoreConfig
import com.platform.devicesync.debug.DebugReportSendException
import com.platform.devicesync.debug.DebugReportSender
import com.platform.devicesync.debug.ReportFileSaver
import com.platform.devicesync.probes.NetworkQualityProbeScheduler
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Describe a problem and send it encrypted; a report that cannot be sent can be saved or mailed. */
@Composable
internal fun DebugReportDialog(context: Context, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var description by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf<DebugReportSendException?>(null) }

    // While a send failure is pending, only this dialog is shown. Both buttons stay disabled when
    // the exception carries no encrypted payload.
    failed?.let { error ->
        AlertDialog(
            onDismissRequest = { failed = null },
            title = { Text(stringResource(R.string.debug_report_failed_title)) },
            text = { Text(stringResource(R.string.debug_report_failed_message, CoreConfig.SUPPORT_EMAIL)) },
            confirmButton = {
                TextButton(enabled = error.encryptedPayload != null, onClick = {
                    val saved = ReportFileSaver.saveToDownloads(context, error.encryptedPayload.orEmpty())
                    val text = if (saved != null) context.getString(R.string.file_saved_toast) else context.getString(R.string.file_save_error_toast)
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                    failed = null
                }) { Text(stringResource(R.string.debug_report_save_file)) }
            },
            dismissButton = {
                TextButton(enabled = error.encryptedPayload != null, onClick = {
                    val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${CoreConfig.SUPPORT_EMAIL}"))
                        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.debug_report_title))
                        .putExtra(Intent.EXTRA_TEXT, error.encryptedPayload)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(mail) }
                    failed = null
                }) { Text(stringResource(R.string.send)) }
            },
        )
        // Skips the report dialog for this composition. Clearing failed brings it back with the
        // description kept.
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.debug_report_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.debug_report_payload_notice), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(stringResource(R.string.debug_report_description)) },
                    placeholder = { Text(stringResource(R.string.debug_report_placeholder)) },
                )
                status?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(enabled = !sending, onClick = {
                sending = true
                scope.launch {
                    // A null token means the device is not provisioned, so nothing is sent and
                    // only a status is shown.
                    val token = AuthManager.getInstance(context).getAccessToken()
                    status = if (token == null) {
                        context.getString(R.string.debug_report_provisioning_required)
                    } else {
                        // Only DebugReportSendException is handled here. Setting failed switches
                        // the next composition to the failure dialog.
                        try {
                            DebugReportSender(context, CoreConfig.LOCALHOST, CoreConfig.LOCAL_SOCKS_PORT).send(token, description)
                            context.getString(R.string.debug_report_sent)
                        } catch (e: DebugReportSendException) {
                            failed = e
                            context.getString(R.string.debug_report_send_error)
                        }
                    }
                    // Re-enables Send once the status is set, whatever the outcome.
                    sending = false
                }
            }) { Text(stringResource(R.string.send)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.settings_close)) } },
    )
}

/** The rows the network probe keeps, its auto-refresh and interval settings, and check-now. */
@Composable
internal fun NetworkProbesDialog(context: Context, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The same preferences file the scheduler uses, named by its PREFS constant.
    val prefs = remember { context.getSharedPreferences(NetworkQualityProbeScheduler.PREFS, Context.MODE_PRIVATE) }
    // SharedPreferences changes are not observed by Compose. Bumping this counter forces a
    // recomposition and reloads the rows.
    var version by remember { mutableIntStateOf(0) }
    var checking by remember { mutableStateOf(false) }
    fun saveSetting(edit: android.content.SharedPreferences.Editor.() -> Unit) {
        // The values are written before reconcile, so the scheduler sees the new settings. The
        // bump then redraws the dialog.
        prefs.edit().apply(edit).apply()
        NetworkQualityProbeScheduler.reconcile(context)
        version++
    }
    // Rows are re-parsed only when version changes. The other values are read from prefs on every
    // recomposition.
    val rows = remember(version) { probeRows(prefs.getString(NetworkQualityProbeScheduler.KEY_ROWS, null)) }
    val summary = probeSummary(context, rows)
    // Defaults to 30 minutes when no interval has been saved.
    val interval = prefs.getInt(NetworkQualityProbeScheduler.KEY_INTERVAL_MINUTES, 30)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.network_probes_title)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The note, if any, goes on its own line. The card is styled as an error only for
                // an ERROR summary.
                CabinetMessageCard(summary.text + (summary.note?.let { "\n$it" } ?: ""), isError = summary.severity == ProbeStatus.ERROR)
                // 0 means no run has been recorded.
                val lastRun = prefs.getLong(NetworkQualityProbeScheduler.KEY_LAST_RUN_AT, 0L)
                Text(
                    if (lastRun > 0) stringResource(R.string.network_probes_last_manual_check, DateFormat.getDateTimeInstance().format(Date(lastRun)))
                    else stringResource(R.string.network_probes_no_manual_data)
                )
                rows.forEach { row -> Text("${row.label}: ${row.status} ${row.value}") }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.network_probes_auto_refresh), modifier = Modifier.weight(1f))
                    Switch(
                        checked = prefs.getBoolean(NetworkQualityProbeScheduler.KEY_AUTO_REFRESH, false),
                        onCheckedChange = { on -> saveSetting { putBoolean(NetworkQualityProbeScheduler.KEY_AUTO_REFRESH, on) } },
                    )
                }
                // Cycles 15, 30, 60, then back to 15. A stored value not in the list gives indexOf
                // -1, so the next value is 15.
                TextButton(onClick = {
                    val next = INTERVALS[(INTERVALS.indexOf(interval) + 1) % INTERVALS.size]
                    saveSetting { putInt(NetworkQualityProbeScheduler.KEY_INTERVAL_MINUTES, next) }
                }) { Text(stringResource(R.string.network_probes_interval_minutes, interval)) }
            }
        },
        confirmButton = {
            TextButton(enabled = !checking, onClick = {
                checking = true
                scope.launch {
                    // The probe runs off the main thread. Afterwards the version bump reloads the
                    // rows and the last-run time.
                    withContext(Dispatchers.IO) { NetworkQualityProbeScheduler.runProbe(context) }
                    checking = false
                    version++
                }
            }) { Text(stringResource(R.string.check_now)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.settings_close)) } },
    )
}

/**
 * The order of this list is the order the interval button cycles through.
 */
private val INTERVALS = listOf(15, 30, 60)

private fun probeRows(json: String?): List<ProbeRow> {
    // Null or unparsable JSON yields no rows instead of an exception.
    val array = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
    return (0 until array.length()).map { i ->
        array.getJSONObject(i).let {
            // "label" is required, and a row without it throws. A missing or unknown status
            // becomes UNKNOWN, and a missing timestamp becomes 0.
            ProbeRow(
                it.getString("label"), it.optString("value"),
                runCatching { ProbeStatus.valueOf(it.optString("status")) }.getOrDefault(ProbeStatus.UNKNOWN),
                it.optLong("timestamp"),
            )
        }
    }
}

/**
 * Checks run in order. No rows gives UNKNOWN, then any SOCKS row that is not OK gives ERROR, and
 * anything else is OK.
 */
private fun probeSummary(context: Context, rows: List<ProbeRow>): ProbeUiSummary = when {
    rows.isEmpty() -> ProbeUiSummary(context.getString(R.string.network_probes_no_samples), context.getString(R.string.network_probes_tap_check_now), ProbeStatus.UNKNOWN)
    rows.any { it.label == "SOCKS" && it.status != ProbeStatus.OK } -> ProbeUiSummary(
        context.getString(R.string.network_probes_tunnel_not_ready), context.getString(R.string.network_probes_send_if_tunnel_not_up), ProbeStatus.ERROR,
    )
    else -> ProbeUiSummary(context.getString(R.string.network_probes_connection_ready), context.getString(R.string.network_probes_connection_ready_note), ProbeStatus.OK)
}
