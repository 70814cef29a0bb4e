package com.tordetia.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Marks the launcher as shown and tries to focus its first element. */
@Composable
private fun initialFocusEffect(shown: MutableState<Boolean>, first: FocusRequester) {
    // The Unit key runs this once while the effect stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        shown.value = true
        // The failure is ignored if focus can't be taken, so shown is already true.
        runCatching { first.requestFocus() }
    }
}
