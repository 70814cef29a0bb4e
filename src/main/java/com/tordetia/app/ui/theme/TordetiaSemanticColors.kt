package com.tordetia.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class TordetiaSemanticColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    /** The "streak" accent. */
    val streak: Color,
    val streakContainer: Color,
    /** Plain informational accent. */
    val info: Color,
    // Review grade colours.
    val gradeAgain: Color,
    val gradeHard: Color,
    val gradeGood: Color,
    val gradeEasy: Color,
    /** Study-activity heatmap stops, least to most. */
    val heat: List<Color>,
    /** Confetti colours used on celebration overlays. */
    val celebration: List<Color>,
    // Accent palette with container pairs for pill/slice backgrounds.
    val butter: Color,
    val butterContainer: Color,
    val onButterContainer: Color,
    val coral: Color,
    val coralContainer: Color,
    val onCoralContainer: Color,
    val lavender: Color,
    val lavenderContainer: Color,
    val onLavenderContainer: Color,
) {
    /** Maps an activity level to its heatmap colour, clamped to the available stops. */
    fun heatLevel(level: Int): Color = heat[level.coerceIn(heat.indices)]
}
