/*
 * Tests SettingsRepository on a DataStore preference file under a temporary tordetia.home, which
 * init sets before the repo field is created. One test clears the store, checks the defaults and
 * round-trips the full settings object and each single-value setter; the other checks that the
 * recent-opens list is capped and kept free of repeats.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.edit
import com.tordetia.app.platform.PreferenceStores
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class SettingsRepositoryTest {
    init {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-settings").toString())
    }

    private val repo = SettingsRepository()

    @Test
    fun unsetKeysReadAsDefaultsAndSavedValuesReadBack() = runBlocking {
        // Clearing the store first makes the default check independent of what an earlier test
        // wrote.
        PreferenceStores.get("tordetia_settings").edit { it.clear() }
        assertEquals(AppSettings(), repo.settings.first())
        assertEquals(listOf<Any>("", false, false, ""), listOf(repo.appearance.first(), repo.reducedMotion.first(), repo.hasPen.first(), repo.docWidth.first()))

        val s = AppSettings(" http://127.0.0.1:9/e ", "key", " m ", "prompt", false, " AQA ", true, "http://127.0.0.1:9", "anon", "GRID", "CREAM")
        repo.save(s)
        // save trims baseUrl, model and examBoard, and the other fields come back as given.
        assertEquals(s.copy(baseUrl = "http://127.0.0.1:9/e", model = "m", examBoard = "AQA"), repo.settings.first())

        repo.saveAppearance("LIGHT")
        repo.saveReducedMotion(true)
        repo.saveHasPen(true)
        repo.saveLastWritingMode("TYPE")
        repo.saveLastEnhanceMode("POLISH")
        repo.saveLastAiApplyMode("AUTO")
        repo.saveDocWidth("WIDE")
        repo.saveSectionView("GRID")
        val read = with(repo) {
            listOf(appearance, reducedMotion, hasPen, lastWritingMode, lastEnhanceMode, lastAiApplyMode, docWidth, sectionView).map { it.first() }
        }
        assertEquals(listOf<Any>("LIGHT", true, true, "TYPE", "POLISH", "AUTO", "WIDE", "GRID"), read)
    }

    @Test
    fun recentOpensKeepTheNewest24WithoutRepeats() = runBlocking {
        // After p0 to p29, "p5" as a material and "p28" again: p28 moves to the front without a
        // second copy, material:p5 is an entry apart from page:p5, and only the 24 newest remain.
        repeat(30) { repo.recordOpen(RecentOpen.PAGE, "p$it") }
        repo.recordOpen(RecentOpen.MATERIAL, "p5")
        repo.recordOpen(RecentOpen.PAGE, "p28")
        val opens = repo.recentOpens.first()
        assertEquals(24, opens.size)
        assertEquals(listOf("page:p28", "material:p5", "page:p29", "page:p27"), opens.take(4).map { "${it.kind}:${it.id}" })
    }
}
