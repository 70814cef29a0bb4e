/*
 * Defines the app's colour constants: a small named brand palette, then one value per Material
 * colour-scheme role for a light and a dark scheme, and a list of notebook colours with matching
 * display names. Many role values point to the brand palette rather than repeating a hex literal,
 * so changing a palette entry changes every role that refers to it.
 */
package com.tordetia.app.ui.theme

import androidx.compose.ui.graphics.Color

// --- Tordetia ink palette -----------------------------------------------------
val TordetiaBlue = Color(0xFF1457DF)
val TordetiaBlueDeep = Color(0xFF1045B0)
/**
 * Shared by OnPrimaryContainerLight and OnSecondaryContainerLight, so text on both light container
 * colours changes together.
 */
val TordetiaBlueNight = Color(0xFF103880)
val TordetiaSky = Color(0xFF5BB8F5)
val TordetiaBlueLight = Color(0xFF8AABFF)
/**
 * Text colour for light background and surface, the light inverse surface, and the dark
 * inverse-on-surface.
 */
val TordetiaInk = Color(0xFF172638)
/**
 * Reused by three light roles: SurfaceVariantLight, SurfaceContainerHighestLight and
 * InverseOnSurfaceLight.
 */
val TordetiaPaleBlue = Color(0xFFEEF5FF)
val TordetiaDesk = Color(0xFFF1F5FB)

// --- Light scheme roles -------------------------------------------------------
val PrimaryLight = TordetiaBlue
val OnPrimaryLight = Color(0xFFFFFFFF)
val PrimaryContainerLight = Color(0xFFE3EDFD)
val OnPrimaryContainerLight = TordetiaBlueNight
val SecondaryLight = Color(0xFF274A73)
val OnSecondaryLight = Color(0xFFFFFFFF)
val SecondaryContainerLight = Color(0xFFD6E4FD)
val OnSecondaryContainerLight = TordetiaBlueNight
val TertiaryLight = Color(0xFF5B48C2)
val OnTertiaryLight = Color(0xFFFFFFFF)
val TertiaryContainerLight = Color(0xFFECE7FF)
val OnTertiaryContainerLight = Color(0xFF3A2C8C)
val BackgroundLight = TordetiaDesk
val OnBackgroundLight = TordetiaInk
val SurfaceLight = Color(0xFFFFFFFF)
val OnSurfaceLight = TordetiaInk
val SurfaceVariantLight = TordetiaPaleBlue
val OnSurfaceVariantLight = Color(0xFF536479)
val OutlineLight = Color(0xFF7A8DA6)
val OutlineVariantLight = Color(0xFFDCE7F5)
val ErrorLight = Color(0xFFB42318)
val OnErrorLight = Color(0xFFFFFFFF)
val ErrorContainerLight = Color(0xFFFCE8E6)
val OnErrorContainerLight = Color(0xFF7A1A12)
val SurfaceDimLight = Color(0xFFE4EBF5)
val SurfaceBrightLight = Color(0xFFFFFFFF)
/**
 * Lowest, default and high containers are plain white like SurfaceLight; only the low and highest
 * containers carry a blue tint.
 */
val SurfaceContainerLowestLight = Color(0xFFFFFFFF)
val SurfaceContainerLowLight = Color(0xFFF8FAFE)
val SurfaceContainerLight = Color(0xFFFFFFFF)
val SurfaceContainerHighLight = Color(0xFFFFFFFF)
val SurfaceContainerHighestLight = TordetiaPaleBlue
val InverseSurfaceLight = TordetiaInk
val InverseOnSurfaceLight = TordetiaPaleBlue
val InversePrimaryLight = TordetiaBlueLight
val ScrimLight = Color(0xFF0A1424)

// --- Dark scheme roles --------------------------------------------------------
val PrimaryDark = TordetiaBlueLight
val OnPrimaryDark = Color(0xFF0B1F4D)
val PrimaryContainerDark = Color(0xFF1E3A6B)
val OnPrimaryContainerDark = Color(0xFFDCE7FF)
val SecondaryDark = Color(0xFFB8CEE9)
val OnSecondaryDark = Color(0xFF14273F)
val SecondaryContainerDark = Color(0xFF24467F)
val OnSecondaryContainerDark = Color(0xFFE8EEF7)
val TertiaryDark = Color(0xFFC9BCFF)
val OnTertiaryDark = Color(0xFF2A1F6B)
val TertiaryContainerDark = Color(0xFF2E2850)
val OnTertiaryContainerDark = Color(0xFFE6DEFF)
val BackgroundDark = Color(0xFF0E1A2C)
val OnBackgroundDark = Color(0xFFE8EEF7)
val SurfaceDark = Color(0xFF15233A)
val OnSurfaceDark = Color(0xFFE8EEF7)
val SurfaceVariantDark = Color(0xFF1B2C46)
val OnSurfaceVariantDark = Color(0xFFA3B7CF)
val OutlineDark = Color(0xFF6E84A3)
val OutlineVariantDark = Color(0xFF2A3D5A)
val ErrorDark = Color(0xFFF2A49E)
val OnErrorDark = Color(0xFF5A1410)
val ErrorContainerDark = Color(0xFF5C1F1A)
val OnErrorContainerDark = Color(0xFFFCDEDB)
/**
 * Aliases BackgroundDark, so editing the dark background also moves the dim surface.
 */
val SurfaceDimDark = BackgroundDark
val SurfaceBrightDark = Color(0xFF263A58)
/**
 * Same hex value as ScrimLight but written as its own literal, so the two do not change together.
 */
val SurfaceContainerLowestDark = Color(0xFF0A1424)
val SurfaceContainerLowDark = Color(0xFF122036)
val SurfaceContainerDark = Color(0xFF1A2A42)
val SurfaceContainerHighDark = Color(0xFF1E2F4A)
val SurfaceContainerHighestDark = Color(0xFF243754)
val InverseSurfaceDark = Color(0xFFE8EEF7)
/**
 * Mirrors the light scheme, where TordetiaInk is the on-surface colour.
 */
val InverseOnSurfaceDark = TordetiaInk
/**
 * Each scheme's inverse primary is the other scheme's primary: TordetiaBlue here,
 * TordetiaBlueLight in the light scheme. Keep the pair in step when changing either.
 */
val InversePrimaryDark = TordetiaBlue
val ScrimDark = Color(0xFF000000)

/** Colours that can be assigned to a notebook; paired by index with [NotebookColorNames]. */
val NotebookColors = listOf(
    Color(0xFF1A55D6),
    Color(0xFF126A83),
    Color(0xFF6A4CC0),
    Color(0xFFAC3A5E),
    Color(0xFF8A5C0C),
    Color(0xFF426F31),
)

/**
 * Holds six names for the six colours; lookups share one index, so index 3 gives "Rose" for
 * 0xFFAC3A5E. Adding or reordering an entry in only one list breaks that pairing.
 */
val NotebookColorNames = listOf("Blue", "Sea", "Violet", "Rose", "Ochre", "Moss")
