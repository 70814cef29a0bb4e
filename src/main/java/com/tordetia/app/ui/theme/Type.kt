/*
 * Builds the text styling for a Compose Desktop theme. AnnotationFont asks AWT for the installed
 * font families on first access and caches either a handwriting system font or null, so callers
 * need their own fallback. geistFamily loads the bundled Geist faces through the composable
 * resource Font loader, so it and TordetiaTypography can only be called from composition.
 * TordetiaTypography then applies that one family to the Material 3 Typography slots.
 */
package com.tordetia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.unit.sp
import com.tordetia.app.generated.resources.Res
import com.tordetia.app.generated.resources.geist_bold
import com.tordetia.app.generated.resources.geist_bold_italic
import com.tordetia.app.generated.resources.geist_italic
import com.tordetia.app.generated.resources.geist_medium
import com.tordetia.app.generated.resources.geist_medium_italic
import com.tordetia.app.generated.resources.geist_regular
import com.tordetia.app.generated.resources.geist_semibold
import com.tordetia.app.generated.resources.geist_semibold_italic
import org.jetbrains.compose.resources.Font
import java.awt.GraphicsEnvironment
import java.util.Locale

/** Handwriting-style system font for annotations: the first of the candidate
 * families that is installed on this machine, or null when none of them is. */
val AnnotationFont: FontFamily? by lazy {
    // Lowercased names of the installed font families; empty if they can't be listed.
    val installed = runCatching {
        // The lazy delegate runs this lookup only once per process. Lowercasing with Locale.ROOT
        // keeps the comparison independent of the user's locale, whose case rules could otherwise
        // change letters such as i.
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .availableFontFamilyNames
            .map { it.lowercase(Locale.ROOT) }
            .toSet()
    }.getOrElse { emptySet() }
    // List order is the priority: if both Segoe Print and Noteworthy are installed, Segoe Print
    // wins. When none is found, return@lazy makes null the cached result, so the lookup is not
    // retried.
    val family = listOf(
        "Segoe Print",
        "Bradley Hand",
        "Noteworthy",
    ).firstOrNull {
        // Both sides are lowercased, so an installed name such as "segoe print" still matches
        // "Segoe Print".
        it.lowercase(Locale.ROOT) in installed
    } ?: return@lazy null
    // The candidate's own spelling is passed to SystemFont, and only one normal-weight, upright
    // face is declared for it.
    FontFamily(
        SystemFont(family, weight = FontWeight.Normal, style = FontStyle.Normal)
    )
}

/**
 * The bundled Geist family in regular, medium, semibold and bold weights,
 * each upright and italic.
 */
@Composable
private fun geistFamily() = FontFamily(
    Font(Res.font.geist_regular, FontWeight.Normal),
    Font(Res.font.geist_italic, FontWeight.Normal, FontStyle.Italic),
    Font(Res.font.geist_medium, FontWeight.Medium),
    Font(Res.font.geist_medium_italic, FontWeight.Medium, FontStyle.Italic),
    Font(Res.font.geist_semibold, FontWeight.SemiBold),
    Font(Res.font.geist_semibold_italic, FontWeight.SemiBold, FontStyle.Italic),
    Font(Res.font.geist_bold, FontWeight.Bold),
    Font(Res.font.geist_bold_italic, FontWeight.Bold, FontStyle.Italic),
)

/**
 * App typography, all in Geist: tight headings with negative letter-spacing and
 * 13–16sp body text. The two largest display styles keep Material's defaults.
 */
@Composable
fun TordetiaTypography(): Typography {
    // A new FontFamily is built each time this runs, and every style below shares it.
    val Sans = geistFamily()
    // Heading letter-spacing tightens as size grows: -1.0sp at 32sp, -0.35sp at 22sp and 0 from
    // 14sp down. Body line heights are about 1.5 times the font size, for example 16sp on 25sp.
    // labelMedium and labelSmall share 12sp/16sp/0.2sp and differ only in weight (SemiBold vs
    // Medium). titleSmall and labelLarge differ only in letter-spacing.
    return Typography(
        displaySmall = TextStyle(
            fontFamily = Sans, fontSize = 32.sp, lineHeight = 38.sp,
            letterSpacing = (-1.0).sp, fontWeight = FontWeight.SemiBold,
        ),
        headlineLarge = TextStyle(
            fontFamily = Sans, fontSize = 30.sp, lineHeight = 36.sp,
            letterSpacing = (-0.8).sp, fontWeight = FontWeight.SemiBold,
        ),
        headlineMedium = TextStyle(
            fontFamily = Sans, fontSize = 28.sp, lineHeight = 34.sp,
            letterSpacing = (-0.6).sp, fontWeight = FontWeight.SemiBold,
        ),
        headlineSmall = TextStyle(
            fontFamily = Sans, fontSize = 22.sp, lineHeight = 28.sp,
            letterSpacing = (-0.35).sp, fontWeight = FontWeight.SemiBold,
        ),
        titleLarge = TextStyle(
            fontFamily = Sans, fontSize = 20.sp, lineHeight = 26.sp,
            letterSpacing = (-0.25).sp, fontWeight = FontWeight.SemiBold,
        ),
        titleMedium = TextStyle(
            fontFamily = Sans, fontSize = 16.sp, lineHeight = 22.sp,
            letterSpacing = (-0.1).sp, fontWeight = FontWeight.Medium,
        ),
        titleSmall = TextStyle(
            fontFamily = Sans, fontSize = 14.sp, lineHeight = 20.sp,
            letterSpacing = 0.sp, fontWeight = FontWeight.Medium,
        ),
        bodyLarge = TextStyle(
            fontFamily = Sans, fontSize = 16.sp, lineHeight = 25.sp,
            letterSpacing = 0.sp, fontWeight = FontWeight.Normal,
        ),
        bodyMedium = TextStyle(
            fontFamily = Sans, fontSize = 14.sp, lineHeight = 22.sp,
            letterSpacing = 0.sp, fontWeight = FontWeight.Normal,
        ),
        bodySmall = TextStyle(
            fontFamily = Sans, fontSize = 13.sp, lineHeight = 19.sp,
            letterSpacing = 0.sp, fontWeight = FontWeight.Normal,
        ),
        labelLarge = TextStyle(
            fontFamily = Sans, fontSize = 14.sp, lineHeight = 20.sp,
            letterSpacing = 0.1.sp, fontWeight = FontWeight.Medium,
        ),
        labelMedium = TextStyle(
            fontFamily = Sans, fontSize = 12.sp, lineHeight = 16.sp,
            letterSpacing = 0.2.sp, fontWeight = FontWeight.SemiBold,
        ),
        labelSmall = TextStyle(
            fontFamily = Sans, fontSize = 12.sp, lineHeight = 16.sp,
            letterSpacing = 0.2.sp, fontWeight = FontWeight.Medium,
        ),
    )
}
