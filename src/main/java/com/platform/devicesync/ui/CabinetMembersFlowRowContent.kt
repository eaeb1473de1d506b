package com.platform.devicesync.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

// Invite and reprovision buttons shown in the FlowRow of a cabinet member card.
internal class CabinetMembersFlowRowContent(
    private val canInvite: Boolean,
    private val onInvite: (Int) -> Unit,
    private val slot: CabinetSlotDraft,
    private val canReprovision: Boolean,
    private val onReprovision: (Int) -> Unit,
) : Function3<FlowRowScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    /**
     * Both buttons read the same slot, so each click handler passes slot.slot to its own callback
     * and never to the other one.
     */
    override operator fun invoke(
        flowRowScope: FlowRowScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C553@25205L28,554@25331L11,554@25287L66,552@25159L334:FamilyCabinet.kt#n4uzr7")
        // Bit 0 set means the parameters may have changed. Bits 4 to 0 equal to 16 means nothing
        // changed, so when the composer is skipping the whole row is left as it was.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1386268041,
                changed,
                -1,
                "com.platform.devicesync.ui.CabinetMembersCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamilyCabinet.kt:546)",
            )
        }
        composer.startReplaceGroup(-1199787411)
        ComposerKt.sourceInformation(composer, "547@24937L23,547@24920L150")
        // The outer replace group is opened whether or not canInvite is true. This keeps the group
        // structure the same when the flag flips between compositions.
        if (canInvite) {
            composer.startReplaceGroup(-1199785745)
            ComposerKt.sourceInformation(composer, "CC(remember):FamilyCabinet.kt#9igjgp")
            // The click handler is remembered until the callback or the slot changes.
            val invalid = composer.changed(onInvite) or composer.changed(slot)
            val inviteCallback = onInvite
            val inviteSlot = slot
            var inviteClick = composer.rememberedValue()
            // Composer.Empty marks the first composition, so a handler is always built once even
            // when nothing reports a change.
            if (invalid || inviteClick === Composer.Empty) {
                inviteClick = { onInviteClick(inviteCallback, inviteSlot) }
                composer.updateRememberedValue(inviteClick)
            }

            composer.endReplaceGroup()
            ButtonKt.Button(
                inviteClick as Function0<Unit>,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$FamilyCabinetKt`.INSTANCE.`getLambda_6$app_release`(),
                composer,
                805306368,
                510,
            )
        }
        // This closes the outer group opened before the canInvite check. The reprovision block
        // below sits outside it.
        composer.endReplaceGroup()
        // Reprovision gets its own remember group. Its cached handler is therefore separate from
        // the invite one, and one button's state never reuses the other's.
        if (canReprovision) {
            composer.startReplaceGroup(-1199777164)
            ComposerKt.sourceInformation(composer, "CC(remember):FamilyCabinet.kt#9igjgp")
            val invalid = composer.changed(onReprovision) or composer.changed(slot)
            val reprovisionCallback = onReprovision
            val reprovisionSlot = slot
            var reprovisionClick = composer.rememberedValue()
            if (invalid || reprovisionClick === Composer.Empty) {
                reprovisionClick = { onReprovisionClick(reprovisionCallback, reprovisionSlot) }
                composer.updateRememberedValue(reprovisionClick)
            }

            composer.endReplaceGroup()
            Button(
                reprovisionClick as Function0<Unit>,
                composer,
            )
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

    /**
     * This is the same Button call as invite, but its colours are taken from the theme's secondary
     * colour, so the two actions look different.
     */
    private fun Button(reprovisionClick: Function0<Unit>, composer: Composer) {
        ButtonKt.Button(
            reprovisionClick,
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
            `ComposableSingletons$FamilyCabinetKt`.INSTANCE.`getLambda_7$app_release`(),
            composer,
            805306368,
            494,
        )
    }

    /**
     * The card's slot number goes to the callback, not the draft object.
     */
    private fun onInviteClick(onInvite: (Int) -> Unit, slot: CabinetSlotDraft) {
        onInvite(slot.slot)
    }

    private fun onReprovisionClick(onReprovision: (Int) -> Unit, slot: CabinetSlotDraft) {
        onReprovision(slot.slot)
    }
}
