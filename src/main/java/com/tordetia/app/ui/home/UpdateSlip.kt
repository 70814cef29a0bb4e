/*
 * Shows a dismissible update notice on the home screen, driven by the updates source from the app
 * container. The composable reads two flows, the available update and the dismissed version, and
 * returns early without drawing anything unless their versions differ. "Not now" hands the version
 * to that same source, whose dismissed-version flow gates the slip. "Install it" opens the browser
 * off the main thread and reports only a failure, through local note state that replaces the body
 * text.
 */
package com.tordetia.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tordetia.app.platform.Browser
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.paper.BookmarkRibbon
import com.tordetia.app.ui.paper.PaperSheet
import com.tordetia.app.ui.theme.Spacing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "A newer version is out" — rendered as a quiet paper slip when an update is available and its
 * version hasn't already been dismissed. "Install it" opens the download in the browser; if the
 * browser can't be opened, the slip shows the download address instead. Renders nothing when there
 * is no update or the version was dismissed.
 */
@Composable
fun UpdateSlip() {
    val updates = appContainer().updates
    val available by updates.available.collectAsState()
    // Until this flow emits, the value is null, so any available update counts as not dismissed.
    val dismissedVersion by updates.dismissedVersion.collectAsState(initial = null)
    // For example, if version 2.1 is available and 2.1 was dismissed, this returns and nothing is
    // drawn. If only 2.0 was dismissed, the slip shows for 2.1, so dismissing one version never
    // hides a later one.
    val update = available?.takeIf { it.version != dismissedVersion } ?: return

    val scope = rememberCoroutineScope()
    // A note about the install action's outcome, shown in place of the release notes.
    val note = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth()) {
        // The Box lets the ribbon overlap the sheet instead of being laid out beside it.
        Box(modifier = Modifier.fillMaxWidth()) {
            PaperSheet(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                padding = 0.dp,
            ) {
                // The start padding clears the ribbon, which sits at 24dp and is 44dp wide, ending
                // at 68dp. That leaves an 8dp gap before the text.
                Column(Modifier.padding(start = 76.dp, top = 18.dp, end = 24.dp, bottom = 18.dp)) {
                    Text(
                        text = "Tordetia ${update.version} is available",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(Spacing.xxs))
                    // Once a failure note is set, it replaces the release notes for as long as
                    // this composable stays in composition.
                    Text(
                        text = note.value ?: buildString {
                            // Blank release notes fall back to this fixed sentence.
                            append(update.notes.ifBlank { "A newer version than yours (1.0.0)." })
                            append(" Download the installer and run it; your notes stay as they are.")
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // The browser call runs on the IO dispatcher so a slow launch
                                    // cannot stall the UI thread. Its Boolean result decides
                                    // whether a note is shown.
                                    val opened = withContext(Dispatchers.IO) { Browser.open(update.url) }
                                    // On success the note stays null, so the release notes remain
                                    // visible.
                                    if (!opened) {
                                        note.value = "Couldn't open your browser. The download is at ${update.url}"
                                    }
                                }
                            },
                            shape = MaterialTheme.shapes.small,
                        ) { Text("Install it") }
                        // The dismiss call runs in the composition's coroutine scope and is given
                        // the version shown, not whatever is available later.
                        TextButton(onClick = { scope.launch { updates.dismiss(update.version) } }) {
                            Text("Not now")
                        }
                    }
                }
            }
            // The ribbon is declared after the sheet so it draws on top. The negative offset lifts
            // it 5dp above the sheet's top edge.
            BookmarkRibbon(
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.TopStart).padding(start = 24.dp).offset(y = (-5).dp),
                width = 44.dp,
            )
        }
        // This gap lives inside the same Column, so it vanishes along with the slip when the early
        // return fires.
        Spacer(Modifier.height(Spacing.lg))
    }
}
