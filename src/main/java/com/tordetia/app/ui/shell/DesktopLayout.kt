package com.tordetia.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.ListMaxWidth

/** Content-area layout sizes for the desktop shell. */
internal object DesktopLayout {
    /** The readable content-column width cap. */
    val ContentMax = ListMaxWidth
    /** Minimum content width for the two-column arrangement. */
    val TwoColumnMin = 980.dp
    /** Height of the cover area. */
    val CoverHeight = 148.dp
}

/** A browse list's column: centred in [modifier]'s area and no wider than [DesktopLayout.ContentMax]. */
@Composable
fun CenteredBrowse(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier, contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = DesktopLayout.ContentMax).fillMaxWidth().fillMaxHeight()) { content() }
    }
}
