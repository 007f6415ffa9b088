package com.cynoro.tasks.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val LifeBg = Color(0xFF080D10)
val LifePanel = Color(0xFF10181C)
val LifeLine = Color(0xFF26363C)
val LifeText = Color(0xFFEDF7F3)
val LifeMuted = Color(0xFF7F9596)
val LifeMint = Color(0xFF63D6A5)
val LifeGold = Color(0xFFEFBD55)
val LifeBlue = Color(0xFF5B91EF)
val LifeRed = Color(0xFFEF5B50)

/**
 * Slots not set here keep darkColorScheme defaults.
 */
private val LifeColors =
    darkColorScheme(
        primary = LifeMint,
        onPrimary = LifeBg,
        secondary = LifeGold,
        onSecondary = LifeBg,
        tertiary = LifeBlue,
        background = LifeBg,
        surface = LifeBg,
        surfaceVariant = LifePanel,
        surfaceContainer = LifePanel,
        surfaceContainerLow = LifePanel,
        surfaceContainerHigh = Color(0xFF16222A),
        onSurface = LifeText,
        onSurfaceVariant = LifeMuted,
        error = LifeRed,
        outline = LifeLine,
        outlineVariant = LifeLine,
        onBackground = LifeText,
    )

@Composable
fun TasksTheme(content: @Composable () -> Unit) {
    // Always the dark scheme, whatever the system's light or dark setting.
    MaterialTheme(colorScheme = LifeColors, content = content)
}

/**
 * Only 1, 2 and 3 get their own colour; 0, negatives and anything above 3 all fall back to the
 * muted grey.
 */
fun priorityColor(priority: Int): Color =
    when (priority) {
        1 -> LifeRed
        2 -> LifeGold
        3 -> LifeBlue
        else -> LifeMuted
    }
