/*
 * Tests AchievementNotifier against a database of its own for each test instance, removed with its
 * directory after each test. One test runs the notifier's watch loop on a default-dispatcher scope
 * and checks that only an unlock made after the first pass is queued, then dismissed. The other
 * queues two demo pop-ups and steps a paused compose clock to see each one shown and dismissed in
 * turn. The companion sets tordetia.home only when unset, before any instance is made.
 */
package com.tordetia.app.ui.achievements

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.tordetia.app.data.Appearance
import com.tordetia.app.data.analytics.AchievementRepository
import com.tordetia.app.data.analytics.AnalyticsRepository
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.ui.theme.TordetiaTheme
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalTestApi::class)
class AchievementNotifierTest {
    companion object {
        init {
            if (System.getProperty("tordetia.home") == null) {
                System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-home").toString())
            }
        }
    }

    /**
     * A fresh directory and database file per instance, so no test sees another's pages or
     * unlocks.
     */
    private val dir: File = Files.createTempDirectory("ach").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val analytics = AnalyticsRepository(db)
    private val notifier = AchievementNotifier(analytics, AchievementRepository(analytics))

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun onlyUnlocksAfterTheBaselineAreQueued() = runBlocking {
        // A scope of its own, cancelled in finally so the watch loop does not outlive the test
        // even when an assertion fails.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            notifier.watch(scope)
            // The first pass only records what is already unlocked.
            delay(2_600)
            assertNull(notifier.current)
            val repo = NoteRepository(db)
            repo.createPage(repo.createSection(repo.createNotebook("Bio"), "Cells"), "Mitosis")
            // Polled every 50 ms, up to 10 s, because the new unlock is only seen on a later pass
            // of the watch loop.
            withTimeout(10_000) { while (notifier.current == null) delay(50) }
            assertEquals("first_note", notifier.current!!.id)
            notifier.dismissCurrent()
            assertNull(notifier.current)
            assertEquals(1, notifier.dismissals)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun popupShowsTheUnlockedAchievement() = runComposeUiTest {
        notifier.showDemoPopup()
        notifier.showDemoPopup()
        // With the clock paused, only advanceTimeBy moves the pop-up's timers, so the times below
        // are exact: at 2 s the first pop-up is up, at 5 s it has gone, and at 10 s both have
        // gone.
        mainClock.autoAdvance = false
        setContent { TordetiaTheme(Appearance.LIGHT) { AchievementPopupOverlay(notifier) } }
        mainClock.advanceTimeBy(2_000)
        onNodeWithText("Achievement unlocked").assertExists()
        onNodeWithText("Note Taker").assertExists()
        onNodeWithText("Create 10 pages").assertExists()
        // Each pop-up leaves after its hold, and the one queued behind it shows and leaves too.
        mainClock.advanceTimeBy(3_000)
        assertEquals(1, notifier.dismissals)
        // Both demo pop-ups carry the same text, so "Note Taker" still showing after one dismissal
        // is the queued second pop-up.
        onNodeWithText("Note Taker").assertExists()
        mainClock.advanceTimeBy(5_000)
        assertEquals(2, notifier.dismissals)
        assertNull(notifier.current)
    }
}
