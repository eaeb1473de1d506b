package com.platform.devicesync.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import com.platform.devicesync.R
import com.platform.devicesync.provisioning.FamilyApiClient

// Save, share and close buttons of the cabinet QR dialog.
internal class CabinetQrActionsContent(
    private val onSave: (FamilyApiClient.CabinetQrPayload) -> String?,
    private val state: CabinetQrDialogState,
    private val context: Context,
    private val onShare: (FamilyApiClient.CabinetQrPayload) -> Boolean,
    private val onDismiss: () -> Unit,
    private val actionMessageState: MutableState<String?>,
) : Function3<FlowRowScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    /**
     * All three buttons are always shown. Save and share cache their handlers. Close passes
     * onDismiss directly.
     */
    override operator fun invoke(
        flowRowScope: FlowRowScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C690@31247L267,690@31230L380,698@31673L161,701@31928L11,701@31884L66,697@31631L437,705@32089L124:FamilyCabinet.kt#n4uzr7")
        // Bits 4 to 0 equal to 16 means no parameter changed, so recomposition can be skipped.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -475285537,
                changed,
                -1,
                "com.platform.devicesync.ui.CabinetQrDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamilyCabinet.kt:690)",
            )
        }
        composer.startReplaceGroup(-39939043)
        ComposerKt.sourceInformation(composer, "CC(remember):FamilyCabinet.kt#9igjgp")
        // The cached save handler is rebuilt when the callback, the dialog state or the context
        // instance changes. A stale context would resolve strings for a destroyed screen.
        val saveInvalid = composer.changed(onSave) or composer.changed(state) or composer.changedInstance(context)
        val saveCallback = onSave
        val saveState = state
        val saveContext = context
        // The MutableState is not part of the change check. Its value is only written at click
        // time, so the holder is just captured.
        val saveMessage = actionMessageState
        var saveClick = composer.rememberedValue()
        if (saveInvalid || saveClick === Composer.Empty) {
            saveClick = { onSaveClick(saveCallback, saveState, saveContext, saveMessage) }
            composer.updateRememberedValue(saveClick)
        }

        composer.endReplaceGroup()
        ButtonKt.Button(
            saveClick as Function0<Unit>,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$FamilyCabinetKt`.INSTANCE.`getLambda_10$app_release`(),
            composer,
            805306368,
            510,
        )
        composer.startReplaceGroup(-39925517)
        ComposerKt.sourceInformation(composer, "CC(remember):FamilyCabinet.kt#9igjgp")
        // This mirrors the save check with onShare. It sits in a separate group so each button
        // keeps its own remembered slot.
        val shareInvalid = composer.changed(onShare) or composer.changed(state) or composer.changedInstance(context)
        val shareCallback = onShare
        val shareState = state
        val shareContext = context
        val shareMessage = actionMessageState
        var shareClick = composer.rememberedValue()
        if (shareInvalid || shareClick === Composer.Empty) {
            shareClick = { onShareClick(shareCallback, shareState, shareContext, shareMessage) }
            composer.updateRememberedValue(shareClick)
        }

        composer.endReplaceGroup()
        ButtonKt.Button(
            shareClick as Function0<Unit>,
            null,
            false,
            null,
            ButtonDefaults.buttonColors_ro_MJ88(
                MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getSecondary_0d7_KjU(),
                0L,
                0L,
                0L,
                composer,
                ButtonDefaults.`$stable` shl 12,
                14,
            ),
            null,
            null,
            null,
            null,
            `ComposableSingletons$FamilyCabinetKt`.INSTANCE.`getLambda_11$app_release`(),
            composer,
            805306368,
            494,
        )
        // Dismiss goes straight through without remember, because onDismiss is already a stable
        // function reference passed in.
        ButtonKt.TextButton(
            onDismiss,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$FamilyCabinetKt`.INSTANCE.`getLambda_12$app_release`(),
            composer,
            805306368,
            510,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

    /**
     * A null result means the save failed and the failure string is shown. Otherwise the returned
     * string is put into the success message.
     */
    private fun onSaveClick(
        onSave: (FamilyApiClient.CabinetQrPayload) -> String?,
        state: CabinetQrDialogState,
        context: Context,
        actionMessage: MutableState<String?>,
    ) {
        val result = onSave(state.payload)
        actionMessage.value = if (result == null) context.getString(R.string.cabinet_qr_save_failed) else context.getString(R.string.cabinet_qr_saved, result)
    }

    private fun onShareClick(
        onShare: (FamilyApiClient.CabinetQrPayload) -> Boolean,
        state: CabinetQrDialogState,
        context: Context,
        actionMessage: MutableState<String?>,
    ) {
        // A successful share clears any earlier message, so the dialog shows no status. A false
        // result shows the share failure string.
        actionMessage.value = if (onShare(state.payload)) null else context.getString(R.string.cabinet_qr_share_failed)
    }
}
