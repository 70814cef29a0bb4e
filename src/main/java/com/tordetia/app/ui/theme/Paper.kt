/*
 * Declares a light and a dark TordetiaPaperColors palette and a composition local that hands one
 * of them to composables. Composables read LocalPaperColors, which gives the light palette unless
 * a provider higher in the tree supplies another value.
 */
package com.tordetia.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must match the TordetiaPaperColors constructor exactly;
 * a swapped pair still compiles but shows the wrong colours.
 */
val LightPaperColors = TordetiaPaperColors(
    Color(0xFFFFFFFF),
    Color(0xFFF6F9FE),
    Color(0xFFCAD9EF),
    Color(0xFFE1EAF6),
    Color(0xFFF4C2B6),
    Color(0xFFE8EFF9),
    Color(0xFFD6E2F3),
    Color(0xFFDCE9FC),
    Color(0xFFC9DCFA),
    Color(0xFFB0C8EC),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFDCE7F5),
    Color(0xFFE8735A),
    Color(0xFFFFFFFF),
    Color(0xFFEAF0FC),
    Color(0xFFFFFFFF),
    TordetiaInk,
    Color(0x33000000),
    Color(0xFFE8735A),
    Color(0xFFFFF1BF),
    Color(0xFF6B5200),
    Color(0xFF0B2550),
    TordetiaBlue,
)

/**
 * Arguments follow the same positional order as LightPaperColors. In the shared TordetiaInk slot
 * and the 0x40 entry (alpha 64/255, about 25%, against 51/255 in the light set), slot-for-slot
 * comparison with the light list is the quickest check.
 */
val DarkPaperColors = TordetiaPaperColors(
    Color(0xFF15233A),
    Color(0xFF1A2A42),
    Color(0xFF2B4060),
    Color(0xFF22344E),
    Color(0xFF6A4048),
    Color(0xFF1A2B44),
    Color(0xFF22385A),
    Color(0xFF1B3358),
    Color(0xFF22406D),
    Color(0xFF34588E),
    Color(0xFF2A4166),
    Color(0xFF18283F),
    Color(0xFF26395A),
    Color(0xFFC9634F),
    Color(0xFFFFFFFF),
    Color(0xFFEAF0FC),
    Color(0xFFEEF5FF),
    TordetiaInk,
    Color(0x40000000),
    Color(0xFFFF9E85),
    Color(0xFF4A3F1C),
    Color(0xFFF5D77A),
    Color(0xFF000000),
    TordetiaBlueLight,
)

/**
 * Being static, a new provided value recomposes the whole provided subtree rather than only the
 * readers.
 */
val LocalPaperColors: ProvidableCompositionLocal<TordetiaPaperColors> = staticCompositionLocalOf { LightPaperColors }
