package com.tordetia.app.ui.editor

/** Suspending predicate that returns the flag unchanged. */
internal val passThroughFlag: suspend (Boolean) -> Boolean = { it }
