/*
 * Builds one fixed dark Material 3 color scheme from the named palette and applies it to content.
 * It also maps priority numbers onto the same palette. TasksTheme always uses this scheme, with no
 * light or dynamic variant.
 */
package com.cynoro.tasks.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val lifeBg = Color(0xFF080D10)
val lifePanel = Color(0xFF10181C)
val lifeLine = Color(0xFF26363C)
val lifeText = Color(0xFFEDF7F3)
val lifeMuted = Color(0xFF7F9596)
val lifeMint = Color(0xFF63D6A5)
val lifeGold = Color(0xFFEFBD55)
val lifeBlue = Color(0xFF5B91EF)
val lifeRed = Color(0xFFEF5B50)

private val LifeColors =
    darkColorScheme(
        primary = lifeMint,
        onPrimary = lifeBg,
        secondary = lifeGold,
        onSecondary = lifeBg,
        tertiary = lifeBlue,
        background = lifeBg,
        surface = lifeBg,
        surfaceVariant = lifePanel,
        surfaceContainer = lifePanel,
        surfaceContainerLow = lifePanel,
        surfaceContainerHigh = Color(0xFF16222A),
        onSurface = lifeText,
        onSurfaceVariant = lifeMuted,
        error = lifeRed,
        outline = lifeLine,
        outlineVariant = lifeLine,
        onBackground = lifeText,
    )

@Composable
fun TasksTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LifeColors, content = content)
}

/**
 * Priorities 1 to 3 get red, gold and blue. Zero, negatives and values above 3 fall back to the
 * muted color.
 */
fun priorityColor(priority: Int): Color =
    when (priority) {
        1 -> lifeRed
        2 -> lifeGold
        3 -> lifeBlue
        else -> lifeMuted
    }
