package com.platform.devicesync.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.FlowLayoutKt
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.platform.devicesync.R
import com.platform.devicesync.provisioning.FamilyApiClient

// Column content of the cabinet QR dialog: title, QR image, token, expiry, warning, status and actions.
internal class CabinetQrDialogBody(
    private val state: CabinetQrDialogState,
    private val bitmap: Bitmap?,
    private val actionMessageState: MutableState<String?>,
    private val onSave: (FamilyApiClient.CabinetQrPayload) -> String?,
    private val context: Context,
    private val onShare: (FamilyApiClient.CabinetQrPayload) -> Boolean,
    private val onDismiss: () -> Unit,
) : Function2<Composer, @ParameterName(name = "changed") Int, Unit> {
    /**
     * The body is a Column with 20dp padding and 12dp spacing, centred horizontally. Optional rows
     * are the image, the token and the status message.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C672@30005L2240:FamilyCabinet.kt#n4uzr7")
        // Bit 1 of changed equals 2 when no parameter changed, so drawing can be skipped.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                15419908,
                changed,
                -1,
                "com.platform.devicesync.ui.CabinetQrDialog.<anonymous>.<anonymous> (FamilyCabinet.kt:672)",
            )
        }
        val modifier = Modifier.padding(all = 20.dp)
        val horizontalAlignment = Alignment.CenterHorizontally
        val verticalArrangement = Arrangement.spacedBy(12.dp)
        ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)85@4251L61,86@4317L133:Column.kt#2w3rfo")
        val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 54)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh")
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val localMap = composer.currentCompositionLocalMap
        val materialized = ComposedModifierKt.materializeModifier(composer, modifier)
        val factory = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        // Layout nodes need the UI applier. Any other applier fails here before a node is created.
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }

        composer.startReusableNode()
        // A fresh node is made only on first insertion. Later passes reuse the existing node and
        // update its properties.
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }

        val nodeComposer = Updater.constructor_impl(composer)
        Updater.set_impl_2(nodeComposer, columnMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl_2(nodeComposer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is pushed to the node only when it differs from the remembered one, which
        // avoids a write on every recomposition.
        if (nodeComposer.inserting || nodeComposer.rememberedValue() != compositeKeyHash) {
            nodeComposer.updateRememberedValue(compositeKeyHash)
            nodeComposer.apply(compositeKeyHash, setCompositeKeyHash)
        }

        Updater.set_impl_2(nodeComposer, materialized, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -384862393, "C87@4365L9:Column.kt#2w3rfo")
        ComposerKt.sourceInformationMarkerStart(composer, -1074397696, "C677@30271L10,677@30231L123,684@30723L82,684@30718L118,685@30853L49,689@31208L1023,689@31098L1133:FamilyCabinet.kt#n4uzr7")
        val title = state.title
        val titleStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).titleMedium
        TextKt.Text__4IGK_g(
            title,
            null,
            0L,
            0L,
            null,
            FontWeight.Bold,
            null,
            0L,
            null,
            TextAlign.Center,
            0L,
            0,
            false,
            0,
            0,
            null,
            titleStyle,
            composer,
            196608,
            0,
            64990,
        )
        // Each optional element sits in its own replace group so that its presence can toggle
        // without shifting the later elements' positions.
        composer.startReplaceGroup(1350817977)
        ComposerKt.sourceInformation(composer, "679@30413L106")
        // A null bitmap leaves out the image. The text still shows, so the dialog is usable
        // without a rendered code.
        if (bitmap != null) {
            // The image is fixed at 240dp square, and the dialog title doubles as its content
            // description.
            ImageKt.Image_5h_nEew(
                bitmap.asImageBitmap(),
                state.title,
                Modifier.size(240.dp),
                null,
                null,
                0.0f,
                null,
                0,
                composer,
                384,
                248,
            )
        }

        composer.endReplaceGroup()
        composer.startReplaceGroup(1350823814)
        ComposerKt.sourceInformation(composer, "682@30621L62")
        // A blank token, including one of only spaces, is hidden, not shown as an empty bold line.
        if (!state.payload.tokenDisplay.isBlank()) {
            TextKt.Text__4IGK_g(
                state.payload.tokenDisplay,
                null,
                0L,
                0L,
                null,
                FontWeight.Bold,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                196608,
                0,
                131038,
            )
        }

        composer.endReplaceGroup()
        // The expiry line is always shown. Its text is state.payload.expiresAt passed through
        // formatExpiry into the cabinet_qr_expires string.
        TextKt.Text__4IGK_g(
            StringResources_androidKt.stringResource(
                R.string.cabinet_qr_expires,
                arrayOf<Any>(formatExpiry(state.payload.expiresAt)),
                composer, 0,
            ),
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            TextAlign.Center,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            130558,
        )
        TextKt.Text__4IGK_g(
            state.warning,
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            TextAlign.Center,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            130558,
        )
        composer.startReplaceGroup(1350835509)
        ComposerKt.sourceInformation(composer, "687@31012L11,687@30968L95")
        // The value is read here as a state read, so a save or share click that writes the message
        // recomposes this body. The later !! relies on this null check in the same pass.
        if (actionMessageState.value != null) {
            TextKt.Text__4IGK_g(
                actionMessageState.value!!,
                null,
                MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getTertiary_0d7_KjU(),
                0L,
                null,
                null,
                null,
                0L,
                null,
                TextAlign.Center,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                130554,
            )
        }

        composer.endReplaceGroup()
        // The action row wraps onto a new line with 8dp gaps in both directions when the buttons
        // do not fit. Its content lambda is remembered under a fixed key.
        FlowLayoutKt.FlowRow(
            null,
            Arrangement.spacedBy(8.dp),
            Arrangement.spacedBy(8.dp),
            0,
            0,
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -475285537,
                true,
                CabinetQrActionsContent(onSave, state, context, onShare, onDismiss, actionMessageState),
                composer, 54,
            ),
            composer, 1573296,
            57,
        )
        // These end markers close the Column, Layout and ReusableComposeNode markers in reverse
        // order. endNode must fall between them to match startReusableNode.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
