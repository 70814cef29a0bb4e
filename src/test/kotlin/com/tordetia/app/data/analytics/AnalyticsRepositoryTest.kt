/*
 * Checks AnalyticsRepository on a real database file and a preference store kept under temporary
 * directories. One test seeds pages on chosen days and compares the stats and heatmap levels. The
 * other writes a session start 90 minutes back and checks that it is counted once.
 */
package com.tordetia.app.data.analytics

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.platform.PreferenceStores
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AnalyticsRepositoryTest {
    /**
     * Kotlin runs init blocks and property initialisers in the order written, so the temporary
     * home is set before the database and repository below are built.
     */
    init {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-analytics").toString())
    }

    private val dir: File = Files.createTempDirectory("analytics").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val analytics = AnalyticsRepository(db)

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun statsStreaksAndHeatmapLevelsFollowPageEdits() = runBlocking {
        val repo = NoteRepository(db)
        val sec = repo.createSection(repo.createNotebook("N"), "S")
        repo.deleteNotebook(repo.createNotebook("Trashed"))
        val today = LocalDate.now()
        // Pages edited (at noon) this many days ago: today and yesterday, a 3-day run, then bursts.
        val daysAgo = listOf(0, 1, 3, 4, 5) + List(7) { 10 } + List(4) { 20 } + List(2) { 30 }
        daysAgo.forEachIndexed { i, ago ->
            val at = today.minusDays(ago.toLong()).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val body = if (i == 0) "[[a]] and [[b]]" else ""
            db.pageDao().insert(Page(sectionId = sec, title = "p$i", body = body, bodyContent = "two words", createdAt = at, updatedAt = at))
        }

        val stats = analytics.getStats()
        // 18 is the number of seeded pages (5 + 7 + 4 + 2), and 36 is 18 times the two words in
        // each bodyContent. The last two values match day ten, which has the most pages, seven.
        assertEquals(AnalyticsStats(18, 36, 2, 2, 3, 1, 1, 2, today.minusDays(10), 7), stats)

        val heat = analytics.observeContributions().first()
        assertEquals(365, heat.size)
        assertEquals(today, heat.last().date)
        val levels = listOf(0, 2, 10, 20, 30).map { ago -> heat.single { it.date == today.minusDays(ago.toLong()) }.level }
        // The seeded counts on those days are 1, 0, 7, 4 and 2 pages, giving levels 1, 0, 4, 3 and
        // 2.
        assertEquals(listOf(1, 0, 4, 3, 2), levels)
    }

    @Test
    fun timeInAppAddsClosedSessionsOnce() = runBlocking {
        val before = analytics.totalTimeMs.first()
        analytics.onForeground()
        // A session that started 90 minutes ago.
        PreferenceStores.get("tordetia_analytics").edit {
            it[longPreferencesKey("last_start_ms")] = System.currentTimeMillis() - 90 * 60_000L
        }
        analytics.onBackground()
        // The second call must add nothing: counted twice, the increase would be about 180
        // minutes, outside the 90 to 91 minute window that allows for test run time.
        analytics.onBackground()
        val added = analytics.totalTimeMs.first() - before
        assertTrue(added in 90 * 60_000L..91 * 60_000L, "added $added")
        assertEquals("1h 30m", analytics.formatDuration(added))
        assertTrue(analytics.dailyTimeMap.first().values.sum() >= added)
    }
}
