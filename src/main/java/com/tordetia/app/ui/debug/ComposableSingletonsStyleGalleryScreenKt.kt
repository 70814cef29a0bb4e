package com.tordetia.app.ui.debug

import androidx.compose.runtime.Composable

/**
 * Each lambda is built once, when the object initialises, and every caller shares it.
 */
internal object ComposableSingletonsStyleGalleryScreenKt {
  // Typography gallery.

  val typographyLambda: @Composable () -> Unit = {
    TypographyGallery()
  }

  // Spacing gallery.

  val spacingLambda: @Composable () -> Unit = {
    SpacingGallery()
  }

  // Icon gallery.

  val iconLambda: @Composable () -> Unit = {
    IconGallery()
  }
}
