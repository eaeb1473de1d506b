/*
 * Holds the ten colours of a device palette as opaque ARGB longs and builds them from hex text.
 * fromHex sends each string through parseRgbHex and returns null as soon as one fails, so the
 * caller gets a complete palette or none. Every parsed value carries a full alpha byte, and
 * toRgbHexString drops that byte to turn a value back into "#RRGGBB" text.
 */
package com.platform.devicesync.ui.theme

data class PaletteColors(
    val background: Long,
    val primary: Long,
    val success: Long,
    val danger: Long,
    val textPrimary: Long,
    val surface: Long,
    val onPrimary: Long,
    val onSuccess: Long,
    val onDanger: Long,
    val onBackground: Long,
) {
    companion object {
        fun fromHex(
            background: String?,
            primary: String?,
            success: String?,
            danger: String?,
            textPrimary: String?,
            surface: String?,
            onPrimary: String?,
            onSuccess: String?,
            onDanger: String?,
            onBackground: String?,
        ): PaletteColors? {
            // All-or-nothing: the first null or malformed field stops parsing, and the caller gets
            // null rather than a partial palette.
            val bg = parseRgbHex(background) ?: return null
            val pr = parseRgbHex(primary) ?: return null
            val su = parseRgbHex(success) ?: return null
            val da = parseRgbHex(danger) ?: return null
            val tp = parseRgbHex(textPrimary) ?: return null
            val sf = parseRgbHex(surface) ?: return null
            val op = parseRgbHex(onPrimary) ?: return null
            val os = parseRgbHex(onSuccess) ?: return null
            val od = parseRgbHex(onDanger) ?: return null
            val ob = parseRgbHex(onBackground) ?: return null

            return PaletteColors(
                background = bg,
                primary = pr,
                success = su,
                danger = da,
                textPrimary = tp,
                surface = sf,
                onPrimary = op,
                onSuccess = os,
                onDanger = od,
                onBackground = ob,
            )
        }

        // Parses "#RRGGBB" (or "RRGGBB") into an opaque ARGB value
        private fun parseRgbHex(value: String?): Long? {
            val t = value?.trim()?.removePrefix("#") ?: return null
            // Only exactly six characters pass, so three-digit shorthand and eight-digit ARGB text
            // both return null.
            if (t.length != 6) return null

            val rgb = t.toLongOrNull(16) ?: return null
            // Forces alpha to 0xFF, so "5C799A" becomes 0xFF5C799A.
            return 0xFF000000L or rgb
        }
    }

    fun toRgbHexString(argb: Long): String {
        // Masking drops alpha, so 0xFF5C799A formats as "#5C799A", and %06X keeps leading zeros,
        // so 0xFF0000FF gives "#0000FF".
        val rgb = argb and 0x00FFFFFF
        return "#%06X".format(rgb)
    }
}
