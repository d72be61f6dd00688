/*
 * Defines fixed, fully opaque colors that Theme.kt assigns to Material 3 dark-scheme roles, giving
 * gold accents on near-black and brown backgrounds.
 */
package fr.jalralin.aapreader.ui.theme

import androidx.compose.ui.graphics.Color

// Palette « Livre antique or/brun foncé ».

val Gold = Color(0xFFF0D98C)
val GoldSoft = Color(0xFFD8C27A)
val GoldLine = Color(0xFFB89B55)
val Black0 = Color(0xFF000000)
val Black1 = Color(0xFF0A0A0A)
val Brown0 = Color(0xFF120B06)
val Brown1 = Color(0xFF1A0F0A)
val TextMain = Color(0xFFF5F0E0)
val TextSoft = Color(0xFFE9D9B8)
val Outline = Color(0xFF3A2C1A)
