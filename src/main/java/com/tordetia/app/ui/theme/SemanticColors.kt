/*
 * Defines a light and a dark palette of extra colors (success, warning, streak, grade, heat,
 * celebration and accent tones), builds one TordetiaSemanticColors value from each, and exposes
 * them through a composition local. Several constants are reused by reference, so editing one of
 * them can change more than one field. A read with no provider above it gets the light palette.
 */
package com.tordetia.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val SuccessLight  = Color(0xFF1F7A4A)
val OnSuccessLight = Color(0xFFFFFFFF)
val SuccessContainerLight = Color(0xFFE1F3E8)
val OnSuccessContainerLight = Color(0xFF12432A)

val WarningLight = Color(0xFF8A5A00)
val WarningContainerLight = Color(0xFFFDF1DC)
val OnWarningContainerLight = Color(0xFF4F3300)

val StreakLight = Color(0xFFB8452B)
val StreakContainerLight = Color(0xFFFFE3DC)

val InfoLight = Color(0xFF1457DF)

val GradeAgainLight = Color(0xFFB42318)
/**
 * Hard, Good and Easy alias WarningLight, SuccessLight and InfoLight by reference, so editing
 * those constants also recolors these grades. Again has its own literal.
 */
val GradeHardLight  = WarningLight
val GradeGoodLight  = SuccessLight
val GradeEasyLight  = InfoLight

/**
 * Five steps, the same count as HeatDark, so one index works on both lists. The last step repeats
 * InfoLight's value as a separate literal and does not follow edits to InfoLight.
 */
val HeatLight = listOf(
    Color(0xFFE9F0FA),
    Color(0xFFC6D8F8),
    Color(0xFF8DB0F2),
    Color(0xFF4F82EA),
    Color(0xFF1457DF),
)

/**
 * Entries one, three, four and five repeat the values of InfoLight, ButterLight, CoralLight and
 * LavenderLight as separate literals, so editing those constants leaves this list unchanged.
 */
val CelebrationLight = listOf(
    Color(0xFF1457DF),
    Color(0xFF5BB8F5),
    Color(0xFFE8B730),
    Color(0xFFE8735A),
    Color(0xFF9B8AE6),
    Color(0xFF1045B0),
)

val ButterLight = Color(0xFFE8B730)
val ButterContainerLight = Color(0xFFFFF1BF)
val OnButterContainerLight = Color(0xFF6B5200)
val CoralLight = Color(0xFFE8735A)
/**
 * Same value as StreakContainerLight, but typed again rather than referenced, so the two match
 * only while they are edited together.
 */
val CoralContainerLight = Color(0xFFFFE3DC)
val OnCoralContainerLight = Color(0xFF9C3A24)
val LavenderLight = Color(0xFF9B8AE6)
val LavenderContainerLight = Color(0xFFECE7FF)
val OnLavenderContainerLight = Color(0xFF4F3FA8)

val SuccessDark = Color(0xFF86D4A4)
val OnSuccessDark = Color(0xFF0E3A22)
val SuccessContainerDark = Color(0xFF173D2A)
val OnSuccessContainerDark = Color(0xFFD3F0DE)
val WarningDark = Color(0xFFE8B860)
val WarningContainerDark = Color(0xFF43341A)
val OnWarningContainerDark = Color(0xFFFBE6C2)
val StreakDark = Color(0xFFFF9E85)
val StreakContainerDark = Color(0xFF4A2620)
val InfoDark = Color(0xFF8AABFF)

val GradeAgainDark = Color(0xFFF2A49E)
/**
 * Aliased like the light grades: editing WarningDark, SuccessDark or InfoDark also changes these.
 */
val GradeHardDark  = WarningDark
val GradeGoodDark  = SuccessDark
val GradeEasyDark  = InfoDark

val HeatDark = listOf(
    Color(0xFF1B2C46),
    Color(0xFF1F3D73),
    Color(0xFF2D5BB8),
    Color(0xFF5584F0),
    Color(0xFF8AABFF),
)

/**
 * Also six entries. The first, third, fourth and fifth repeat InfoDark, ButterDark,
 * OnCoralContainerDark and LavenderDark as literals.
 */
val CelebrationDark = listOf(
    Color(0xFF8AABFF),
    Color(0xFF7CC8F8),
    Color(0xFFF5D77A),
    Color(0xFFFFB4A3),
    Color(0xFFC9BCFF),
    Color(0xFFA9C1FF),
)

val ButterDark = Color(0xFFF5D77A)
val ButterContainerDark = Color(0xFF4A3F1C)
/**
 * Repeats ButterDark's value, and OnLavenderContainerDark repeats LavenderDark's. CoralDark and
 * CoralContainerDark repeat StreakDark and StreakContainerDark. Each is its own literal.
 */
val OnButterContainerDark = Color(0xFFF5D77A)
val CoralDark = Color(0xFFFF9E85)
val CoralContainerDark = Color(0xFF4A2620)
val OnCoralContainerDark = Color(0xFFFFB4A3)
val LavenderDark = Color(0xFFC9BCFF)
val LavenderContainerDark = Color(0xFF2E2850)
val OnLavenderContainerDark = Color(0xFFC9BCFF)

/**
 * DarkSemanticColors sets the same fields in the same order, so a field added to
 * TordetiaSemanticColors must be filled in both unless it has a default value.
 */
val LightSemanticColors = TordetiaSemanticColors(
    success = SuccessLight,
    onSuccess = OnSuccessLight,
    successContainer = SuccessContainerLight,
    onSuccessContainer = OnSuccessContainerLight,
    warning = WarningLight,
    warningContainer = WarningContainerLight,
    onWarningContainer = OnWarningContainerLight,
    streak = StreakLight,
    streakContainer = StreakContainerLight,
    info = InfoLight,
    gradeAgain = GradeAgainLight,
    gradeHard = GradeHardLight,
    gradeGood = GradeGoodLight,
    gradeEasy = GradeEasyLight,
    heat = HeatLight,
    celebration = CelebrationLight,
    butter = ButterLight,
    butterContainer = ButterContainerLight,
    onButterContainer = OnButterContainerLight,
    coral = CoralLight,
    coralContainer = CoralContainerLight,
    onCoralContainer = OnCoralContainerLight,
    lavender = LavenderLight,
    lavenderContainer = LavenderContainerLight,
    onLavenderContainer = OnLavenderContainerLight,
)

val DarkSemanticColors = TordetiaSemanticColors(
    success = SuccessDark,
    onSuccess = OnSuccessDark,
    successContainer = SuccessContainerDark,
    onSuccessContainer = OnSuccessContainerDark,
    warning = WarningDark,
    warningContainer = WarningContainerDark,
    onWarningContainer = OnWarningContainerDark,
    streak = StreakDark,
    streakContainer = StreakContainerDark,
    info = InfoDark,
    gradeAgain = GradeAgainDark,
    gradeHard = GradeHardDark,
    gradeGood = GradeGoodDark,
    gradeEasy = GradeEasyDark,
    heat = HeatDark,
    celebration = CelebrationDark,
    butter = ButterDark,
    butterContainer = ButterContainerDark,
    onButterContainer = OnButterContainerDark,
    coral = CoralDark,
    coralContainer = CoralContainerDark,
    onCoralContainer = OnCoralContainerDark,
    lavender = LavenderDark,
    lavenderContainer = LavenderContainerDark,
    onLavenderContainer = OnLavenderContainerDark,
)

/**
 * Being static, the local does not track reads, so providing a different palette recomposes the
 * whole subtree beneath the provider.
 */
val LocalTordetiaSemanticColors = staticCompositionLocalOf { LightSemanticColors }
