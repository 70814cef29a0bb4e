/*
 * Resolves resource paths relative to the module's composeResources folder. The empty nested
 * objects exist only as receivers for per-kind extension properties such as Res.font.geist_bold.
 */
package com.tordetia.app.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.tordetia.app.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.tordetia.app.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
