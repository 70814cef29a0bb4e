/*
 * Composes TordetiaTheme once for every Appearance entry and records, inside each, the dark flag,
 * the primary colour and the paper colours it provides. These are then compared with the theme's
 * light and dark constants.
 */
package com.tordetia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.tordetia.app.data.Appearance
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ThemeTest {
    @Test
    fun appearanceChoosesLightOrDarkColoursAndPaper() = runComposeUiTest {
        val seen = mutableMapOf<Appearance, Triple<Boolean, Any, Any>>()
        setContent {
            for (a in Appearance.entries) {
                TordetiaTheme(a) {
                    // Written during composition, one entry per appearance, with the dark flag
                    // first.
                    seen[a] = Triple(LocalTordetiaDark.current, MaterialTheme.colorScheme.primary, LocalPaperColors.current)
                }
            }
        }
        // The map is read only after composition has run.
        waitForIdle()
        assertEquals(Triple(false, PrimaryLight, LightPaperColors), seen[Appearance.LIGHT])
        assertEquals(Triple(true, PrimaryDark, DarkPaperColors), seen[Appearance.DARK])
        // SYSTEM follows the system, which is light here; a stored value that isn't an appearance reads DARK.
        assertEquals(false, seen[Appearance.SYSTEM]!!.first)
        assertEquals(Appearance.DARK, Appearance.resolve("dark"))
    }
}
