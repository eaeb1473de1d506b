/*
 * Chooses the Material 3 colour scheme and wraps content in MaterialTheme with it. A device
 * palette, when given, takes priority: it overrides six slots of the light or dark base scheme,
 * and secondary, tertiary and the other slots keep their base values. Without a palette,
 * wallpaper-based dynamic colours are used on Android 12 and later when enabled. Otherwise the
 * fixed light or dark scheme applies.
 */
package com.platform.devicesync.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun HotLineTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    /** This device's palette; when given, it colours the screens over the schemes below. */
    palette: PaletteColors? = null,
    content: @Composable () -> Unit
) {
    // The branches are checked in order, so a palette wins even when dynamicColor is true.
    val colorScheme = when {
        // The palette's success and danger go to no scheme slot, and textPrimary becomes
        // onSurface.
        palette != null -> (if (darkTheme) DarkColorScheme else LightColorScheme).copy(
            primary = Color(palette.primary),
            onPrimary = Color(palette.onPrimary),
            background = Color(palette.background),
            onBackground = Color(palette.onBackground),
            surface = Color(palette.surface),
            onSurface = Color(palette.textPrimary),
        )

        // The SDK check keeps the dynamic scheme functions, which need API 31, off older devices.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
