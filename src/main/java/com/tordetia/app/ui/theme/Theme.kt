/*
 * Builds the Material light and dark colour schemes from the role colours and picks one at
 * runtime. TordetiaTheme takes Compose's system flag and uses it to seed and key a flow of the OS
 * dark setting from SystemAppearance. It passes the collected value, with the user's Appearance,
 * to isDark. That one dark flag then selects the dark local, the paper palette, the semantic
 * palette and the Material scheme together. isDark makes no Compose calls, so it can be used
 * outside composition.
 */
package com.tordetia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.tordetia.app.data.Appearance
import com.tordetia.app.platform.SystemAppearance

/**
 * Every role is passed by name from the light values in Color.kt; any Material role not listed
 * here keeps the library's light default.
 */
private val LightScheme = lightColorScheme(
    primary = PrimaryLight,
    onPrimary = OnPrimaryLight,
    primaryContainer = PrimaryContainerLight,
    onPrimaryContainer = OnPrimaryContainerLight,
    secondary = SecondaryLight,
    onSecondary = OnSecondaryLight,
    secondaryContainer = SecondaryContainerLight,
    onSecondaryContainer = OnSecondaryContainerLight,
    tertiary = TertiaryLight,
    onTertiary = OnTertiaryLight,
    tertiaryContainer = TertiaryContainerLight,
    onTertiaryContainer = OnTertiaryContainerLight,
    background = BackgroundLight,
    onBackground = OnBackgroundLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    outline = OutlineLight,
    outlineVariant = OutlineVariantLight,
    error = ErrorLight,
    onError = OnErrorLight,
    errorContainer = ErrorContainerLight,
    onErrorContainer = OnErrorContainerLight,
    surfaceDim = SurfaceDimLight,
    surfaceBright = SurfaceBrightLight,
    surfaceContainerLowest = SurfaceContainerLowestLight,
    surfaceContainerLow = SurfaceContainerLowLight,
    surfaceContainer = SurfaceContainerLight,
    surfaceContainerHigh = SurfaceContainerHighLight,
    surfaceContainerHighest = SurfaceContainerHighestLight,
    inverseSurface = InverseSurfaceLight,
    inverseOnSurface = InverseOnSurfaceLight,
    inversePrimary = InversePrimaryLight,
    scrim = ScrimLight,
)

/**
 * Lists the same roles as LightScheme with the dark values, so a role added to one scheme should
 * be added to the other.
 */
private val DarkScheme = darkColorScheme(
    primary = PrimaryDark,
    onPrimary = OnPrimaryDark,
    primaryContainer = PrimaryContainerDark,
    onPrimaryContainer = OnPrimaryContainerDark,
    secondary = SecondaryDark,
    onSecondary = OnSecondaryDark,
    secondaryContainer = SecondaryContainerDark,
    onSecondaryContainer = OnSecondaryContainerDark,
    tertiary = TertiaryDark,
    onTertiary = OnTertiaryDark,
    tertiaryContainer = TertiaryContainerDark,
    onTertiaryContainer = OnTertiaryContainerDark,
    background = BackgroundDark,
    onBackground = OnBackgroundDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    outline = OutlineDark,
    outlineVariant = OutlineVariantDark,
    error = ErrorDark,
    onError = OnErrorDark,
    errorContainer = ErrorContainerDark,
    onErrorContainer = OnErrorContainerDark,
    surfaceDim = SurfaceDimDark,
    surfaceBright = SurfaceBrightDark,
    surfaceContainerLowest = SurfaceContainerLowestDark,
    surfaceContainerLow = SurfaceContainerLowDark,
    surfaceContainer = SurfaceContainerDark,
    surfaceContainerHigh = SurfaceContainerHighDark,
    surfaceContainerHighest = SurfaceContainerHighestDark,
    inverseSurface = InverseSurfaceDark,
    inverseOnSurface = InverseOnSurfaceDark,
    inversePrimary = InversePrimaryDark,
    scrim = ScrimDark,
)

/**
 * The app theme: LIGHT and DARK are fixed, SYSTEM follows the OS (read through [SystemAppearance]
 * where it can be, else Compose's own system flag). Provides the colour scheme, typography and
 * shapes, plus the dark flag, paper colours and semantic colours.
 */
@Composable
fun TordetiaTheme(appearance: Appearance, content: @Composable () -> Unit) {
    // Used twice below: as the key that recreates the OS flow when Compose's own flag changes, and
    // as the initial value, so the first frame has an answer before the flow emits.
    val systemDark = isSystemInDarkTheme()
    // The flow reads the OS flag itself (its first value), so composition starts no process.
    val osDark by remember(systemDark) {
        SystemAppearance.observeOsDarkTheme(systemDark)
    }.collectAsState(initial = systemDark)
    // For example SYSTEM with osDark true gives true, while LIGHT gives false whatever the OS
    // reports.
    val dark = isDark(appearance, osDark)
    // All three locals and the colour scheme below read the same dark value, so they switch
    // together on the same recomposition.
    CompositionLocalProvider(
        LocalTordetiaDark provides dark,
        LocalPaperColors provides if (dark) DarkPaperColors else LightPaperColors,
        LocalTordetiaSemanticColors provides if (dark) DarkSemanticColors else LightSemanticColors,
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = TordetiaTypography(),
            shapes = Shapes,
            content = content,
        )
    }
}

/** Whether [appearance] draws dark, given the system's current flag. */
fun isDark(appearance: Appearance, systemDark: Boolean): Boolean = when (appearance) {
    Appearance.LIGHT -> false
    Appearance.DARK -> true
    // In TordetiaTheme the flag passed here is the collected OS value, not the raw Compose flag.
    Appearance.SYSTEM -> systemDark
}
