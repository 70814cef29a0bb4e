package com.tordetia.app.ui.onboarding

/** One step of the onboarding: the welcome intro, a feature screen, the role step, the board view, or the auth step. */
sealed interface OnboardPage {
    data object Welcome : OnboardPage
    /**
     * Wraps a WalkthroughPage, so any number of feature screens share this one case.
     */
    data class Feature(val page: WalkthroughPage) : OnboardPage
    data object Role : OnboardPage
    data object Board : OnboardPage
    data object Auth : OnboardPage
}
