/*
 * Names the three illustration styles a walkthrough slide can show.
 */
package com.tordetia.app.ui.onboarding

enum class IllustrationKind { ORGANIZE, LINK, WRITE }
