/*
 * Opens StyleGalleryScreen inside the kit's screen wrapper and checks that its title and each of
 * the five section headings are present.
 */
package com.tordetia.app.ui.debug

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.ui.UiTestKit
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class StyleGalleryScreenTest {
    @Test
    fun galleryOpensWithItsSections() = runComposeUiTest {
        setContent { UiTestKit.Screen { StyleGalleryScreen(rememberNavController()) } }
        onNodeWithText("Style gallery").assertExists()
        listOf("Material roles", "Typography", "Spacing", "Icons", "Components").forEach { onNodeWithText(it).assertExists() }
    }
}
