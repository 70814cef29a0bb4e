package com.tordetia.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Paper-side color tokens. */
@Immutable
data class TordetiaPaperColors(
    val paper: Color,
    val paperEdge: Color,
    val paperLine: Color,
    val rule: Color,
    val margin: Color,
    val grid: Color,
    val gridMajor: Color,
    val folder: Color,
    val folderTab: Color,
    val folderLine: Color,
    val folderSheet: Color,
    val card: Color,
    val cardRule: Color,
    val cardHeadRule: Color,
    val coverText: Color,
    val coverTextSoft: Color,
    val coverLabel: Color,
    val coverLabelText: Color,
    val spineShade: Color,
    val ribbon: Color,
    val sticky: Color,
    val stickyText: Color,
    val shadow: Color,
    val pen: Color,
)
