/*
 * Exposes name-to-resource maps for each Compose resource kind, each built once on first read. The
 * drawable, string, string-array and plural maps stay empty. The font map is filled by
 * _collectMainFont0Resources, so reading it also initializes every font property that function
 * touches.
 */
package com.tordetia.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }

public val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

@OptIn(InternalResourceApi::class)
public val Res.allFontResources: Map<String, FontResource> by lazy { 
      val map = mutableMapOf<String, FontResource>()
      _collectMainFont0Resources(map)
      map
    }
