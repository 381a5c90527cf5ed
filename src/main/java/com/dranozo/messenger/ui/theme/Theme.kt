package com.dranozo.messenger.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// The app's accent (notifications, call screen, crop dialog use the same blue).
private val LightColors = lightColorScheme(
    primary = Color(0xFF3BA9C9),
    onPrimary = Color.White,
    secondary = Color(0xFF4F6D7A),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF3BB4D4),
    onPrimary = Color(0xFF06131A),
    secondary = Color(0xFF9FB8C4),
    background = Color(0xFF0A0E14),
    surface = Color(0xFF0A0E14),
)

/**
 * dynamicColor takes the wallpaper colours where the system has them (Android 12+); older systems
 * keep the app's own scheme whatever the setting says.
 */
@Composable
fun TSMessengerTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    val colors = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val ctx = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}
