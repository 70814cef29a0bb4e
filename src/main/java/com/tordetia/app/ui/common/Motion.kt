package com.tordetia.app.ui.common

/**
 * Motion constants shared across the UI.
 */
object Motion {
  // Millis (used with tween()) for consistent micro/macro interaction timing
  const val SHORT = 140
  const val MEDIUM = 160
  const val LONG = 200

  // Named scopes
  const val HOVER = SHORT          // hover, card opacity
  /**
   * DETAIL, WORKSPACE and LARGE are literal millis, not aliases; 180 falls between MEDIUM and
   * LONG.
   */
  const val DETAIL = 180           // inspector / detail transitions
  const val MENU = LONG            // context menus
  const val WORKSPACE = 220        // workspace/page switches
  const val LARGE = 280            // large panel / app transitions
}
