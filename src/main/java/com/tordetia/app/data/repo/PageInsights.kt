package com.tordetia.app.data.repo

/** Page, word and link counts and a streak. */
data class PageInsights(val pages: Int = 0, val words: Int = 0, val links: Int = 0, val streak: Int = 0)
