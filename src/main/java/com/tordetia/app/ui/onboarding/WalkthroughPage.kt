/*
 * Holds the text and illustration for each walkthrough slide, and the fixed list of three slides
 * in paging order. Each slide's title, headline and body go with one IllustrationKind, and each
 * kind is used by exactly one slide in the list. OnboardPage.Feature wraps a single slide from
 * this list.
 */
package com.tordetia.app.ui.onboarding

/**
 * As a data class, two slides with the same text and kind compare equal.
 */
data class WalkthroughPage(
    val title: String,
    val headline: String,
    val body: String,
    val kind: IllustrationKind,
)

/** The walkthrough slides between the welcome and the profile steps, in paging order. */
val WALKTHROUGH_PAGES: List<WalkthroughPage> = listOf(
    WalkthroughPage(
        title = "Organise",
        headline = "Every subject in its place",
        body = "Notebooks, sections and pages for every subject, typed or handwritten.",
        kind = IllustrationKind.ORGANIZE,
    ),
    WalkthroughPage(
        title = "Link",
        headline = "See how your ideas connect",
        body = "Link pages to each other, then see every page and link as a map in The Web.",
        kind = IllustrationKind.LINK,
    ),
    WalkthroughPage(
        title = "Write",
        headline = "Write, and let the AI tidy up",
        body = "Auto-elevate turns rough notes into clear revision notes, with an AI that runs on this computer.",
        kind = IllustrationKind.WRITE,
    ),
)
