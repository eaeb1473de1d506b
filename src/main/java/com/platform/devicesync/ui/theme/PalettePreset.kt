/*
 * A fixed set of named palettes, each holding the same ten colour roles as PaletteColors as opaque
 * ARGB longs, plus a name used for lookup. The fields are private and read through getters. The
 * companion turns a name into a preset case-insensitively, falling back to DEFAULT, and caches the
 * list of all names.
 */
package com.platform.devicesync.ui.theme

enum class PalettePreset(
    private val presetName: String,
    private val background: Long,
    private val primary: Long,
    private val success: Long,
    private val danger: Long,
    private val textPrimary: Long,
    private val surface: Long,
    private val onPrimary: Long,
    private val onSuccess: Long,
    private val onDanger: Long,
    private val onBackground: Long,
) {
    /**
     * Positional arguments must follow the constructor order: name, background, primary, success,
     * danger, textPrimary, surface, onPrimary, onSuccess, onDanger, onBackground. A swap still
     * compiles but mixes up the roles. In every preset textPrimary equals onBackground, and
     * onPrimary, onSuccess and onDanger are white.
     */
    DEFAULT(
        "DEFAULT",
        0xFFEFE7D2,
        0xFF5C799A,
        0xFF7BB979,
        0xFFDC4541,
        0xFF444648,
        0xFFF5EFE3,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFF444648
    ),

    SOLARIZED(
        "SOLARIZED",
        0xFFFDF6E3,
        0xFF268BD2,
        0xFF859900,
        0xFFDC322F,
        0xFF586E75,
        0xFFEEE8D5,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFF586E75
    ),

    /**
     * GRUVBOX, DRACULA, NORDIC and HC_NIGHT have dark backgrounds with light text, while the other
     * presets are light with dark text.
     */
    GRUVBOX(
        "GRUVBOX",
        0xFF282828,
        0xFF458588,
        0xFF689D6A,
        0xFFCC241D,
        0xFFEBDBB2,
        0xFF3C3836,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFEBDBB2
    ),

    DRACULA(
        "DRACULA",
        0xFF282A36,
        0xFF6272A4,
        0xFF10B981,
        0xFFFF5555,
        0xFFF8F8F2,
        0xFF44475A,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFF8F8F2
    ),

    NORDIC(
        "NORDIC",
        0xFF2E3440,
        0xFF5E81AC,
        0xFF5F875F,
        0xFFBF616A,
        0xFFD8DEE9,
        0xFF3B4252,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFD8DEE9
    ),

    LAVENDER(
        "LAVENDER",
        0xFFF3E5F5,
        0xFF7E57C2,
        0xFF26A69A,
        0xFFEC407A,
        0xFF4A148C,
        0xFFE1BEE7,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFF4A148C
    ),

    HC_DAY(
        "HC_DAY",
        0xFFFFFFFF,
        0xFF000080,
        0xFF006400,
        0xFF8B0000,
        0xFF000000,
        0xFFF0F0F0,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFF000000
    ),

    HC_NIGHT(
        "HC_NIGHT",
        0xFF000000,
        0xFF1565C0,
        0xFF2E7D32,
        0xFFC62828,
        0xFFFFFFFF,
        0xFF121212,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF,
        0xFFFFFFFF
    );

    /**
     * In each entry the declared name string matches the constant's own name, so this equals name.
     */
    fun getPresetName() = presetName
    fun getBackground() = background
    fun getPrimary() = primary
    fun getSuccess() = success
    fun getDanger() = danger
    fun getTextPrimary() = textPrimary
    fun getSurface() = surface
    fun getOnPrimary() = onPrimary
    fun getOnSuccess() = onSuccess
    fun getOnDanger() = onDanger
    fun getOnBackground() = onBackground

    companion object {
        /**
         * Built once when the companion initialises, in declaration order, from DEFAULT to
         * HC_NIGHT.
         */
        private val allNames: List<String> = values().map { it.presetName }

        // Case-insensitive lookup; unknown names fall back to DEFAULT
        fun fromName(name: String?): PalettePreset {
            // Scans the entries in order. A null or empty name matches none of them, so it returns
            // DEFAULT just as an unknown name does.
            return entries.find {
                it.presetName.equals(name, ignoreCase = true)
            } ?: DEFAULT
        }

        /**
         * Returns the same cached list on every call.
         */
        fun getAllNames(): List<String> = allNames
    }
}
