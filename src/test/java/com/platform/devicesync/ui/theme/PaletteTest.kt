package com.platform.devicesync.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PaletteTest {
    /**
     * Lowercasing a real preset name and getting that preset back shows the lookup ignores case;
     * unknown and null names fall back to DEFAULT.
     */
    @Test fun presetsLookUpByNameIgnoringCaseWithDefaultFallback() {
        assertEquals(PalettePreset.DEFAULT, PalettePreset.fromName("no-such-palette"))
        assertEquals(PalettePreset.DEFAULT, PalettePreset.fromName(null))
        val name = PalettePreset.getAllNames().last()
        assertEquals(name, PalettePreset.fromName(name.lowercase()).getPresetName())
    }

    @Test fun colorsParseAllOrNothingAndPrintWithoutAlpha() {
        // Values may lack the '#' or carry surrounding spaces; each one parses to opaque ARGB, so
        // alpha 0xFF is added.
        val hex = listOf("#5C799A", "000080", " #FFFFFF ", "#000000", "#111111", "#222222", "#333333", "#444444", "#555555", "#666666")
        val colors = PaletteColors.fromHex(hex[0], hex[1], hex[2], hex[3], hex[4], hex[5], hex[6], hex[7], hex[8], hex[9])!!
        assertEquals(0xFF5C799AL, colors.background)
        assertEquals("#000080", colors.toRgbHexString(colors.primary))
        assertEquals(0xFFFFFFFFL, colors.success)
        // One bad value among the ten makes the whole result null.
        assertNull(PaletteColors.fromHex(hex[0], hex[1], hex[2], hex[3], hex[4], hex[5], hex[6], hex[7], hex[8], "#12345"))
        assertNull(PaletteColors.fromHex(hex[0], hex[1], hex[2], hex[3], hex[4], hex[5], hex[6], hex[7], "GGGGGG", hex[9]))
    }
}
