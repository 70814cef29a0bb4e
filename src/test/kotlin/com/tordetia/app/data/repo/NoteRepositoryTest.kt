/*
 * Drives NoteRepository against a real AppDatabase file in a fresh temporary directory, closed and
 * deleted after each test. The tests walk the notebook, section and page hierarchy through trash,
 * restore and purge, page title uniqueness, tag normalising and scored search, wiki links and
 * backlinks, JSON backup and wipe, and sample library seeding. Reads take the first emission of
 * the repository's flows, and the DAOs are read directly where a trashed or purged row must be
 * checked.
 */
package com.tordetia.app.data.repo

import com.tordetia.app.data.SampleLibrary
import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class NoteRepositoryTest {
    /**
     * kotlin.test on JUnit makes a new instance for each test, so each test gets its own directory
     * and database.
     */
    private val dir: File = Files.createTempDirectory("notes").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val repo = NoteRepository(db)

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun trashRestoreAndPurgeCascadeThroughNotebookSectionsAndPages() = runBlocking {
        // The name has surrounding spaces and the second argument is 2, and the rename and colour
        // change below replace both before the read-back.
        val nb = repo.createNotebook("  Biology ", 2)
        val sec = repo.createSection(nb, "Cells")
        val kept = repo.createPage(sec, "Mitosis")
        val early = repo.createPage(sec, "Meiosis")
        repo.renameNotebook(nb, "Bio")
        repo.setNotebookColor(nb, 5)
        assertEquals("Bio" to 5, repo.observeNotebook(nb).first()!!.let { it.name to it.colorIndex })

        repo.deletePage(early)
        // Keeps the page deletion and the notebook deletion at least 5 ms apart, so they cannot
        // share one clock reading.
        Thread.sleep(5)
        repo.deleteNotebook(nb)
        assertTrue(repo.observeNotebooks().first().isEmpty())
        assertEquals(listOf(nb), repo.observeTrashedNotebooks().first().map { it.id })
        // Pages of a trashed notebook stay out of the page trash list.
        assertTrue(repo.observeTrashedPages().first().isEmpty())

        repo.restoreNotebook(nb)
        assertEquals(listOf(kept), repo.observePages(sec).first().map { it.id })
        // The page trashed on its own before the cascade stays trashed.
        assertEquals(listOf(early), repo.observeTrashedPages().first().map { it.id })

        // A section trashes and restores on its own too: it drops out of observeSections and comes
        // back under its old name.
        repo.deleteSection(sec)
        assertTrue(repo.observeSections(nb).first().isEmpty())
        repo.restoreSection(sec)
        assertEquals(listOf("Cells"), repo.observeSections(nb).first().map { it.name })

        // Purging removes the rows, so the DAO lookups by id return null for both the page and the
        // section.
        repo.purgeNotebook(nb)
        assertNull(db.pageDao().getById(kept))
        assertNull(db.sectionDao().getById(sec))
    }

    @Test
    fun pageTitlesStayUniqueAmongLivePages() = runBlocking {
        val sec = repo.createSection(repo.createNotebook("N"), "S")
        val a = repo.createPage(sec, "Atoms")
        val b = repo.createPage(sec, "Bonds")
        // Titles clash regardless of case within a section: "ATOMS" on create and "atoms" on
        // rename both collide with "Atoms".
        assertFailsWith<NoteRepository.DuplicatePageTitleException> { repo.createPage(sec, "ATOMS") }
        assertFailsWith<NoteRepository.DuplicatePageTitleException> { repo.renamePage(b, "atoms") }
        // A clashing save still keeps the body, under the old title.
        assertFailsWith<NoteRepository.DuplicatePageTitleException> { repo.savePage(b, "Atoms", "new body") }
        assertEquals("Bonds" to "new body", db.pageDao().getById(b)!!.let { it.title to it.body })
        // A trashed page frees its title.
        repo.deletePage(a)
        repo.renamePage(b, "Atoms")
        assertEquals("Atoms", db.pageDao().getById(b)!!.title)
    }

    @Test
    fun tagsScoredSearchAndTagOperator() = runBlocking {
        val sec = repo.createSection(repo.createNotebook("N"), "S")
        val prefix = repo.createPage(sec, "Plan review", bodyContent = "x")
        val inside = repo.createPage(sec, "The plan", bodyContent = "x")
        val body = repo.createPage(sec, "Other", bodyContent = "a plan inside")
        val tagged = repo.createPage(sec, "Tagged", bodyContent = "x")
        // Tags are trimmed, lose a leading #, are lowercased and de-duplicated, then stored as one
        // space-separated string, so " #Planning", "work" and "WORK" become "planning work".
        repo.setPageTags(tagged, listOf(" #Planning", "work", "WORK"))
        repo.setPageTags(prefix, listOf("work"))
        assertEquals("planning work", db.pageDao().getById(tagged)!!.tags)
        // "work" is on two pages but is listed once.
        assertEquals(listOf("planning", "work"), repo.observeAllTags().first())

        // The expected order ranks a title starting with the query first, then a title containing
        // it, then a tag starting with it, then a body match.
        assertEquals(listOf(prefix, inside, tagged, body), repo.search("plan").first().map { it.id })
        // tag:work keeps only pages tagged work, and the remaining word "review" must still match,
        // which leaves only "Plan review".
        assertEquals(listOf(prefix), repo.search("tag:work review").first().map { it.id })
        // An unknown tag filter empties the results even though "plan" alone matches four pages.
        assertTrue(repo.search("tag:none plan").first().isEmpty())
        // searchByTag accepts the # form in any case and finds both pages tagged work.
        assertEquals(setOf(prefix, tagged), repo.searchByTag("#Work").first().map { it.id }.toSet())
        // Equal scores put pinned pages first.
        repo.togglePagePin(inside, true)
        // Three pages have the body "x" and so tie, and the pin lifts "The plan" to the top.
        assertEquals(inside, repo.search("x").first().first().id)
    }

    @Test
    fun wikiLinksBacklinksReorderAndPin() = runBlocking {
        val sec = repo.createSection(repo.createNotebook("N"), "S")
        val target = repo.createPage(sec, "Energy")
        // The body links to an existing title in other case, to an unknown title and to the page
        // itself.
        val source = repo.createPage(sec, "Work", body = "see [[energy]] and [[Power]] and [[Work]]")
        // Unknown titles and self-links are dropped.
        assertEquals(listOf(source), repo.observeBacklinks(target).first().map { it.id })
        // The graph data's second part holds one entry, matching the single Work to Energy link
        // that was kept.
        assertEquals(1, repo.getGraphData().second.size)

        // ensurePageAndLink creates the missing "Power" page, records the link from Work that was
        // dropped above, and returns the new page's id.
        val power = repo.ensurePageAndLink(source, "Power")!!
        assertEquals(listOf(source), repo.observeBacklinks(power).first().map { it.id })
        // Pages are listed in creation order: Energy, Work, then Power.
        assertEquals(listOf(target, source, power), repo.observePages(sec).first().map { it.id })

        // reorderPages takes ids in the wanted order, and the section listing follows it.
        repo.reorderPages(listOf(power, target, source))
        assertEquals(listOf(power, target, source), repo.observePages(sec).first().map { it.id })
        repo.togglePagePin(target, true)
        assertTrue(db.pageDao().getById(target)!!.isPinned)
    }

    @Test
    fun jsonBackupRestoresAfterWipeAndRejectsEmptyFiles() = runBlocking {
        val sec = repo.createSection(repo.createNotebook("N"), "S")
        val a = repo.createPage(sec, "A", body = "[[B]]")
        repo.createPage(sec, "B", body = "two words")
        // "[[B]]" counts as 1 word and "two words" as 2, giving 3 words and one link over the two
        // pages.
        assertEquals(PageInsights(pages = 2, words = 3, links = 1, streak = 1), repo.getInsights())
        val json = repo.exportLibraryJson().getOrThrow()
        // The deck is made after the export, so it is not in the JSON, and only the wipe can
        // remove it.
        val cards = FlashcardRepository(db).apply { createDeck("Forces", "", 0) }

        repo.wipeAll()
        assertTrue(repo.observeNotebooks().first().isEmpty())
        // Every user table is emptied, decks too.
        assertTrue(cards.observeDecks().first().isEmpty())
        // The restore reports 1 for this one-notebook library, and the old section id still lists
        // A and B, so ids survive the round trip.
        assertEquals(1, repo.restoreLibrary(json).getOrThrow())
        assertEquals(listOf("A", "B"), repo.observePages(sec).first().map { it.title })
        // Links are rebuilt from the restored bodies.
        assertEquals(listOf(a), repo.observeBacklinks(db.pageDao().findByTitle("B")!!.id).first().map { it.id })

        repo.wipeAll()
        // An export of the wiped, empty library cannot be restored, so an empty backup is never
        // applied.
        assertTrue(repo.restoreLibrary(repo.exportLibraryJson().getOrThrow()).isFailure)
    }

    @Test
    fun sampleLibrarySeedsAnEmptyDatabase() = runBlocking {
        val cards = FlashcardRepository(db)
        // SampleLibrary.create returns the ids of the notebooks it made, which must equal every
        // notebook now in the database.
        val ids = SampleLibrary.create(repo, cards)
        assertEquals(ids, repo.observeNotebooks().first().map { it.id }.toSet())
        // "Linking your notes" links across notebooks to "Forces and motion".
        val forces = db.pageDao().findByTitle("Forces and motion")!!
        assertTrue(repo.observeBacklinks(forces.id).first().any { it.title == "Linking your notes" })
        // All sample flashcards land in the one deck.
        val deck = cards.observeDecks().first().single()
        assertTrue(cards.observeAll().first().isNotEmpty())
        assertTrue(cards.observeAll().first().all { it.deckId == deck.id })
    }
}
