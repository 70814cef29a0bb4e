package com.tordetia.app.ui.settings

/** One topic in the Explain browser. */
internal class ExplainTopic(
    val id: String,
    val title: String,
    val summary: String,
    val points: List<String>,
    val action: String? = null,
    val route: String? = null,
)
