/*
 * Defines one dark Material 3 color scheme and a composable theme that applies it to the content
 * it wraps.
 */
package com.evmeza.streamsailor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFFF2A2A),
    onPrimary = Color.White,
    secondary = Color(0xFF1F8EFA),
    onSecondary = Color.White,
    background = Color(0xFF101014),
    onBackground = Color.White,
    surface = Color(0xFF1A1A22),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF262632),
    onSurfaceVariant = Color(0xFFD0D0E0)
)

@Composable
fun StreamSailorTheme(content: @Composable () -> Unit) {
    // The dark scheme is passed with no check of the system setting, so the same dark colors apply
    // whether the device is in light or dark mode.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
