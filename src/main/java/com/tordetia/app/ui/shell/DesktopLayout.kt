package com.tordetia.app.ui.shell

import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.listMaxWidth

/** Content-area layout sizes for the desktop shell. */
internal object DesktopLayout {
    /** The readable content-column width cap. */
    val ContentMax = listMaxWidth
    /** Minimum content width for the two-column arrangement. */
    val TwoColumnMin = 980.dp
    /** Height of the cover area. */
    val CoverHeight = 148.dp
}
