/*
 * Declares one lazily built FontResource per bundled font file and registers all eight in a map
 * supplied by the caller. _collectMainFont0Resources reads each property, which runs that
 * property's lazy initializer. It stores the result under the bare name, without the "font:"
 * prefix the resource id carries. Each resource holds a single ResourceItem with an empty
 * qualifier set, so the same file is used for every locale and theme.
 */
package com.tordetia.app.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Keys are the file names without the extension, e.g. "geist_bold" maps to font/geist_bold.ttf.
 * Calling this twice on one map overwrites the existing entries instead of adding duplicates.
 */
@InternalResourceApi
internal fun _collectMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("geist_bold", Res.font.geist_bold)
  map.put("geist_bold_italic", Res.font.geist_bold_italic)
  map.put("geist_italic", Res.font.geist_italic)
  map.put("geist_medium", Res.font.geist_medium)
  map.put("geist_medium_italic", Res.font.geist_medium_italic)
  map.put("geist_regular", Res.font.geist_regular)
  map.put("geist_semibold", Res.font.geist_semibold)
  map.put("geist_semibold_italic", Res.font.geist_semibold_italic)
}

/**
 * Each font is built lazily on first read; the path joins MD with the file name, e.g.
 * "composeResources/com.tordetia.app.generated.resources/font/geist_bold.ttf".
 */
internal val Res.font.geist_bold: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_bold", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_bold.ttf", -1, -1),
    )) }

/**
 * As in every entry here, the two -1 arguments give no offset or size, so the whole file is read.
 */
internal val Res.font.geist_bold_italic: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_bold_italic", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_bold_italic.ttf", -1, -1),
    )) }

internal val Res.font.geist_italic: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_italic", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_italic.ttf", -1, -1),
    )) }

internal val Res.font.geist_medium: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_medium", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_medium.ttf", -1, -1),
    )) }

internal val Res.font.geist_medium_italic: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_medium_italic", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_medium_italic.ttf", -1, -1),
    )) }

internal val Res.font.geist_regular: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_regular", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_regular.ttf", -1, -1),
    )) }

internal val Res.font.geist_semibold: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_semibold", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_semibold.ttf", -1, -1),
    )) }

internal val Res.font.geist_semibold_italic: FontResource by 
      lazy { org.jetbrains.compose.resources.FontResource("font:geist_semibold_italic", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/geist_semibold_italic.ttf", -1, -1),
    )) }

/**
 * This prefix must stay equal to the one Res.readBytes and Res.getUri prepend. Otherwise font
 * resources and direct path reads would resolve to different folders.
 */
private const val MD: String = "composeResources/com.tordetia.app.generated.resources/"
