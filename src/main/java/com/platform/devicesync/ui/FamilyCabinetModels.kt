package com.platform.devicesync.ui

import com.platform.devicesync.provisioning.FamilyApiClient

/** The family cabinet as loaded, with the edits made since (current* and the drafts). */
internal data class CabinetSnapshot(
    val isCurrentUserAdmin: Boolean,
    val currentCodecMode: String,
    val originalCodecMode: String,
    val currentSqlMode: String,
    val originalSqlMode: String,
    val drafts: List<CabinetSlotDraft>,
    val uiConfig: FamilyApiClient.UiConfig,
    val familySummary: FamilyApiClient.FamilySummary,
)

/**
 * name and palette are compared with originalName and originalPalette to find the edits that
 * saveCabinetSnapshot sends.
 */
internal data class CabinetSlotDraft(
    val slot: Int,
    val name: String,
    val originalName: String,
    val palette: String,
    val originalPalette: String,
    val isClaimed: Boolean,
    val isAdmin: Boolean,
)

internal data class CabinetOption(val value: String, val labelRes: Int)

internal data class CabinetQrDialogState(
    val title: String,
    val payload: FamilyApiClient.CabinetQrPayload,
    val warning: String,
)

/** No access token, and the refresh failed. */
internal class AppSessionExpiredException : IllegalStateException("app_session_expired")

/**
 * Makes two requests through the proxy. Any failure in either one propagates to the caller.
 */
internal fun loadCabinetSnapshot(
    proxyHost: String,
    proxyPort: Int,
    accessToken: String,
    canUseQrWeb: Boolean,
): CabinetSnapshot {
    val api = FamilyApiClient(proxyHost, proxyPort)
    val summary = api.fetchFamilySummary(accessToken)
    val uiConfig = api.fetchUiConfig(accessToken)
    /**
     * The current user is the member flagged isCurrentUser. Admin rights then require a slot with
     * that user id marked admin.
     */
    val myUserId = uiConfig.members.firstOrNull { it.isCurrentUser }?.userId
    val drafts = summary.slots.map { slot ->
        val palette = uiConfig.members.firstOrNull { it.slot == slot.slot }?.palette ?: "DEFAULT"
        CabinetSlotDraft(slot.slot, slot.name, slot.name, palette, palette, slot.isClaimed, slot.isAdmin)
    }
    return CabinetSnapshot(
        isCurrentUserAdmin = summary.slots.any { it.userId == myUserId && it.isAdmin },
        currentCodecMode = summary.msapCodecMode,
        originalCodecMode = summary.msapCodecMode,
        currentSqlMode = summary.msapSqlMode,
        originalSqlMode = summary.msapSqlMode,
        drafts = drafts,
        uiConfig = uiConfig,
        familySummary = summary,
    )
}

/** Sends the modes and the changed slots, against the version that was loaded. */
internal fun saveCabinetSnapshot(
    current: CabinetSnapshot,
    proxyHost: String,
    proxyPort: Int,
    token: String,
): FamilyApiClient.CabinetSaveResult {
    // Only slots with a changed name or palette are sent.
    val slots = current.drafts
        .filter { it.name != it.originalName || it.palette != it.originalPalette }
        .map {
            // An unchanged field is sent as null. Example: a rename alone sets displayName and
            // leaves palette null.
            FamilyApiClient.CabinetSlotUpdate(
                slot = it.slot,
                displayName = it.name.takeIf { _ -> it.name != it.originalName },
                palette = it.palette.takeIf { _ -> it.palette != it.originalPalette },
            )
        }
    // Both modes are always sent, even when unchanged. baseVersion is the ui-config version as
    // loaded.
    return FamilyApiClient(proxyHost, proxyPort).saveFamilyCabinet(
        token,
        FamilyApiClient.CabinetSaveRequest(
            baseVersion = current.uiConfig.version,
            msapCodecMode = current.currentCodecMode,
            msapSqlMode = current.currentSqlMode,
            slots = slots,
        ),
    )
}

internal fun createQrPayload(
    proxyHost: String,
    proxyPort: Int,
    reprovision: Boolean,
    accessToken: String,
    slotNumber: Int,
): FamilyApiClient.CabinetQrPayload {
    val api = FamilyApiClient(proxyHost, proxyPort)
    // Both calls take the same slot. reprovision chooses reprovisioning over a new invite.
    return if (reprovision) api.reprovision(accessToken, slotNumber) else api.createInvite(accessToken, slotNumber)
}
