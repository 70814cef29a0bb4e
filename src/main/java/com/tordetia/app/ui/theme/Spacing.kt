/*
 * Holds fixed dp sizes for layout: a spacing scale from 4 to 72 dp, a page gutter and three
 * maximum widths.
 */
package com.tordetia.app.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xxs = 4.dp
    val xs  = 8.dp
    val sm  = 12.dp
    val md  = 16.dp
    val lg  = 24.dp
    val xl  = 32.dp
    val xxl = 48.dp
    val xxxl = 72.dp
}

val PageGutter = 24.dp
val ContentMaxWidth = 1280.dp
val ListMaxWidth = 880.dp
val ReadingMaxWidth = 760.dp
