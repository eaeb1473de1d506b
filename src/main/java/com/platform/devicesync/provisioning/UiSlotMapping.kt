/*
 * Builds a fixed four-slot list of the other family members for the UI and writes it, plus this
 * user's palette, hex colors, audio modes and config versions, into a caller-supplied
 * SharedPreferences editor. writeUiConfig drives the write path: it finds the current member,
 * builds slots with mapMembersToUiSlots, then calls writeUiSlotMapping and writeMyPaletteColors.
 * slotOf reads the stored user ids back. Nothing here calls apply or commit, so the caller must.
 */
package com.platform.devicesync.provisioning

import android.content.SharedPreferences

import com.platform.devicesync.audio.MsapCodecMode
import com.platform.devicesync.audio.MsapSqlMode
import com.platform.devicesync.ui.theme.PaletteColors

private const val SLOT_COUNT = 4

/**
 * Stored under SLOT_MAPPING_PREF_KEY by every writeUiSlotMapping call.
 */
const val SLOT_MAPPING_VERSION = 9
const val SLOT_MAPPING_PREF_KEY = "slot_mapping_version"

fun remapStoredSlotsToUi(
    existing: List<UiSlot>,
    myUserId: String?
): List<UiSlot> {
    // Keep existing cached slots as-is; do not re-map by assignment slot.
    val filtered = existing.filter { it.userId.isNotBlank() && it.userId != myUserId }
    // Unfilled positions stay as blank-user slots, so the result always has SLOT_COUNT entries.
    // With six eligible slots, only the first four are kept.
    val mapped = MutableList(SLOT_COUNT) { UiSlot("", null) }
    filtered.forEachIndexed { idx, slot ->
        if (idx < SLOT_COUNT) mapped[idx] = slot
    }
    return mapped
}

fun mapMembersToUiSlots(
    members: List<FamilyApiClient.Member>,
    myUserId: String?
): List<UiSlot> {
    val others = members
        .filter { it.userId.isNotBlank() && it.userId != myUserId }
        .sortedBy { it.slot }
    val mapped = MutableList(SLOT_COUNT) { UiSlot("", null) }
    others.forEachIndexed { idx, member ->
        if (idx < SLOT_COUNT) {
            mapped[idx] = UiSlot(
                userId = member.userId,
                name = member.name,
                palette = member.palette
            )
        }
    }
    return mapped
}

fun writeUiSlotMapping(
    editor: SharedPreferences.Editor,
    slots: List<UiSlot>,
    myPalette: String? = null
) {
    for (i in 0 until SLOT_COUNT) {
        val slot = slots.getOrNull(i)
        // Keys are 1-based, so index 0 writes slot1_user_id. A missing slot writes empty strings
        // and the "DEFAULT" palette, which overwrites stale entries.
        editor.putString("slot${i + 1}_user_id", slot?.userId.orEmpty())
        editor.putString("slot${i + 1}_name", slot?.name.orEmpty())
        editor.putString("slot${i + 1}_palette", slot?.palette ?: "DEFAULT")
    }
    editor.putString("my_palette", myPalette ?: "DEFAULT")
    editor.putInt(SLOT_MAPPING_PREF_KEY, SLOT_MAPPING_VERSION)
}

fun writeMyPaletteColors(editor: SharedPreferences.Editor, colors: PaletteColors?) {
    if (colors == null) return
    editor.putString("my_palette_background", colors.toRgbHexString(colors.background))
    editor.putString("my_palette_primary", colors.toRgbHexString(colors.primary))
    editor.putString("my_palette_success", colors.toRgbHexString(colors.success))
    editor.putString("my_palette_danger", colors.toRgbHexString(colors.danger))
    editor.putString("my_palette_text_primary", colors.toRgbHexString(colors.textPrimary))
    editor.putString("my_palette_surface", colors.toRgbHexString(colors.surface))
    editor.putString("my_palette_on_primary", colors.toRgbHexString(colors.onPrimary))
    editor.putString("my_palette_on_success", colors.toRgbHexString(colors.onSuccess))
    editor.putString("my_palette_on_danger", colors.toRgbHexString(colors.onDanger))
    editor.putString("my_palette_on_background", colors.toRgbHexString(colors.onBackground))
}

/** Writes a fetched ui-config: the slots, this user's palette, the audio modes and the version. */
fun writeUiConfig(editor: SharedPreferences.Editor, config: FamilyApiClient.UiConfig, myUserId: String?) {
    // Prefers the isCurrentUser flag and falls back to a userId match. If neither matches, the
    // palette becomes "DEFAULT" and no colors are written.
    val self = config.members.firstOrNull { it.isCurrentUser } ?: config.members.firstOrNull { it.userId == myUserId }
    writeUiSlotMapping(editor, mapMembersToUiSlots(config.members, myUserId), self?.palette)
    writeMyPaletteColors(editor, self?.paletteColors)
    editor.putString("msap_codec_mode", MsapCodecMode.normalize(config.msapCodecMode))
    editor.putString("msap_sql_mode", MsapSqlMode.normalize(config.msapSqlMode))
    editor.putInt("config_version", config.version)
    // The pending version is cleared in the same edit that records config_version.
    editor.putInt("pending_config_version", 0)
}

/** The UI slot (1 to 4) that holds [userId] in the slot prefs, or null. */
fun slotOf(prefs: SharedPreferences, userId: String): Int? =
    (1..SLOT_COUNT).firstOrNull { prefs.getString("slot${it}_user_id", null) == userId }
