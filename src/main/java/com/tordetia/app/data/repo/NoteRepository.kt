/*
 * Turns app actions on notebooks, sections and pages into Room DAO calls, and passes DAO flows
 * through, some reshaped in memory. Deletes are soft. A notebook or section delete stamps its
 * children with the same time inside one transaction. Restore reads that stamp back off the parent
 * and hands it to the child restore calls. Wiki-link rows are rebuilt from page bodies after
 * create, link, backup restore and refreshPageLinks. Search, tags, box counts, embeds and insights
 * are computed in memory over live pages, and backups pass through BundleMappers and BackupCodec.
 */
package com.tordetia.app.data.repo

import androidx.room.useWriterConnection
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.PageLink
import com.tordetia.app.data.db.PageWithNotebookColor
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.db.withTransaction
import com.tordetia.app.data.sync.BackupCodec
import com.tordetia.app.util.StreakMath
import com.tordetia.app.util.WikiLinkParser
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The backup versions that restoreLibrary accepts. A decoded bundle whose version is outside this
 * set fails its require, so the call returns a failed Result.
 */
internal val SUPPORTED_BACKUP_VERSIONS = setOf(1)

/**
 * Matches [[title]] with one or more non-']' characters inside. getInsights counts its raw matches
 * per body, while link rows come from WikiLinkParser instead.
 */
internal val WIKI_LINK = Regex("\\[\\[([^\\]]+)\\]\\]")

/**
 * Holds only the database and caches no state between calls. Every method reaches the tables
 * through the DAOs, and several methods group those calls in one transaction.
 */
class NoteRepository (

    internal val db: AppDatabase


) {

    private companion object {

        /**
         * Splits on runs of whitespace, so repeated spaces or newlines leave no empty pieces
         * between words. Leading whitespace still yields one empty first piece, which callers
         * filter out.
         */
        val WHITESPACE  = Regex("""\s+""")

        /**
         * Finds tag:name operators in a query. The name stops at the first character that is not a
         * letter, digit, underscore or hyphen, so 'tag:work,home' captures only 'work'.
         */
        val TAG_OPERATOR = Regex("""tag:([A-Za-z0-9_\-]+)""")

    }

    /** Every row from every user table ([wipeAllTables]): notes, decks, cards, goals, materials, study time. */
    suspend fun wipeAll() = db.useWriterConnection { wipeAllTables(it) }

    fun observeNotebooks(): Flow<List<Notebook>> =

        db.notebookDao().observeAll()


    fun observeNotebook(id: String): Flow<Notebook?> =

        db.notebookDao().observeById(id)

    // Trims the name and returns the id held by the built Notebook object, not an id read back
    // from the database.
    suspend fun createNotebook(name: String, colorIndex: Int = 0): String {

        val notebook = Notebook(name = name.trim(), colorIndex = colorIndex)

        db.notebookDao().insert(notebook)

        return notebook.id

    }

    suspend fun renameNotebook(id: String, name: String) =

        db.notebookDao().rename(id, name.trim(), System.currentTimeMillis())

    suspend fun setNotebookColor(id: String, colorIndex: Int) =

        db.notebookDao().setColor(id, colorIndex, System.currentTimeMillis())

    // Stamps pages, then sections, then the notebook with one shared time inside one transaction,
    // so the notebook's deletedAt records the cascade for restoreNotebook.
    suspend fun deleteNotebook(id: String) {

        val now = System.currentTimeMillis()

        db.withTransaction {

            db.pageDao().softDeleteForNotebook(id, now)

            db.sectionDao().softDeleteForNotebook(id, now)

            db.notebookDao().softDelete(id, now)

        }

    }

    suspend fun restoreNotebook(id: String) {

        val now = System.currentTimeMillis()

        db.withTransaction {

            // The notebook's own deletedAt serves as the cascade stamp. If the notebook is missing
            // or not deleted, the block ends without any change.
            val cascadeAt = db.notebookDao().getById(id)?.deletedAt ?: return@withTransaction

            // The parent is restored first, then its sections and pages, each given the stamp read
            // above along with the parent id.
            db.notebookDao().restore(id, now)

            db.sectionDao().restoreForNotebook(id, cascadeAt, now)

            db.pageDao().restoreForNotebook(id, cascadeAt, now)

        }

    }

    suspend fun purgeNotebook(id: String) = db.notebookDao().deleteById(id)

    fun observeSections(notebookId: String): Flow<List<Section>> =

        db.sectionDao().observeForNotebook(notebookId)

    fun observeSection(id: String): Flow<Section?> =

        db.sectionDao().observeById(id)

    suspend fun createSection(notebookId: String, name: String): String {

        val section = Section(notebookId = notebookId, name = name.trim())

        db.sectionDao().insert(section)

        return section.id

    }

    suspend fun renameSection(id: String, name: String) =

        db.sectionDao().rename(id, name.trim(), System.currentTimeMillis())

    suspend fun deleteSection(id: String) {

        val now = System.currentTimeMillis()

        db.withTransaction {

            db.pageDao().softDeleteForSection(id, now)

            // The section is stamped after its pages, with the same time, so restoreSection can
            // read that time back.
            db.sectionDao().softDelete(id, now)

        }

    }

    suspend fun restoreSection(id: String) {

        val now = System.currentTimeMillis()

        db.withTransaction {

            // As in restoreNotebook, a missing or undeleted section ends the block without any
            // change.
            val cascadeAt = db.sectionDao().getById(id)?.deletedAt ?: return@withTransaction

            db.sectionDao().restore(id, now)

            db.pageDao().restoreForSection(id, cascadeAt, now)

        }

    }

    suspend fun purgeSection(id: String) = db.sectionDao().deleteById(id)

    fun observeTrashedNotebooks(): Flow<List<Notebook>> = db.notebookDao().observeTrashed()

    fun observeTrashedSections(): Flow<List<Section>> = db.sectionDao().observeTrashed()

    fun observeTrashedPages(): Flow<List<Page>> = db.pageDao().observeTrashed()

    fun observePages(sectionId: String): Flow<List<Page>> =

        db.pageDao().observeForSection(sectionId)

    suspend fun sectionPages(sectionId: String): List<Page> =

        db.pageDao().getForSection(sectionId)

    // Returns the slot after the highest position in the section. An empty section has no maximum,
    // so -1 + 1 gives 0. A section whose top position is 4 gets 5.
    private suspend fun nextPosition(sectionId: String): Int =

        (db.pageDao().maxPosition(sectionId) ?: -1) + 1

    /** Persist a custom order (ids in the desired order). */
    suspend fun reorderPages(pageIds: List<String>) = db.withTransaction {

        // A page's index in the list becomes its position, with all positions set in one
        // transaction. Index 0 comes first, and an id listed twice keeps its last index.
        pageIds.forEachIndexed { index, id -> db.pageDao().setPosition(id, index) }

    }

    fun observePage(pageId: String): Flow<Page?> =

        db.pageDao().observeById(pageId)

    fun observeBacklinks(pageId: String): Flow<List<Page>> =

        db.pageDao().observeBacklinks(pageId)

    /** Ranks the pages against the query and keeps at most 100 of them. */
    fun search(query: String): Flow<List<Page>> =

        db.pageDao().observeLive().map { scoreSearch(it, query).take(100) }

    /** Keeps the pages whose normalized tags contain the wanted tag, at most 100. */
    fun searchByTag(tag: String): Flow<List<Page>> =

        db.pageDao().observeLive().map { value ->

            val t = normalizeTag(tag)

            // The wanted tag is normalized once per emission, so '#Work ' matches a stored 'work'.
            // Matches are ordered by newest update, then by newest creation.
            value
                .filter { page -> normalizeTags(page.tags).contains(t) }
                .sortedWith(compareByDescending<Page> { it.updatedAt }.thenByDescending { it.createdAt })
                .take(100)

        }

    /** Turns the raw tag rows into one sorted list of distinct normalized tags. */
    fun observeAllTags(): Flow<List<String>> =

        db.pageDao().observeTagStrings().map { rows ->

            rows.flatMap { normalizeTags(it) }.distinct().sorted()

        }

    // Returns silently for an unknown id. Otherwise the tags column is replaced by its normalized
    // form, so ['#B', 'a', 'b'] is stored as 'a b'.
    suspend fun setPageTags(pageId: String, tags: List<String>) {

        db.pageDao().getById(pageId) ?: return

        db.pageDao().setTags(pageId, normalizeTagsColumn(tags))

    }

    // Sets the flag rather than flipping it: the caller passes the new pinned value.
    suspend fun togglePagePin(pageId: String, pinned: Boolean) =

        db.pageDao().setPinned(pageId, pinned)

    // Reads a stored tags column: splits on whitespace, lowercases, drops empties and removes
    // duplicates, keeping first-seen order. Unlike normalizeTag, it does not strip '#'.
    private fun normalizeTags(raw: String): List<String> =

        raw

            .split(WHITESPACE)

            .map { it.trim().lowercase() }

            .filter { it.isNotEmpty() }

            .distinct()

    // Removes only one leading '#', after trimming, so '  ##Go' becomes '#go'.
    private fun normalizeTag(raw: String): String =

        raw.trim().removePrefix("#").lowercase()


    // Sorting gives the same column text for the same set of tags in any input order.
    private fun normalizeTagsColumn(tags: List<String>): String =

        tags.map { normalizeTag(it) }

            .filter { it.isNotEmpty() }

            .distinct()

            .sorted()

            .joinToString(" ")

    // Operator tags filter, and plain words score. A page must carry every operator tag exactly,
    // and each term must appear in its title, body or a tag token, or the page is dropped. Each
    // term adds 3 for a title prefix, 2 for elsewhere in the title, 1.5 for a tag, and 1 for body
    // only. For 'tag:math alg', a page titled 'Algebra' tagged 'math' scores 3.0. Results sort by
    // score, then pinned, then newest update.
    private fun scoreSearch(pages: List<Page>, query: String): List<Page> {

        val raw = query.trim()

        // A blank query returns no pages rather than every page.
        if (raw.isEmpty()) return emptyList()

        val operatorTags = TAG_OPERATOR.findAll(raw)

            .map { it.groupValues[1].lowercase() }

            .toList()

        // Operators are replaced by a space, so the words on either side stay separate terms.
        val plainQuery = raw.replace(TAG_OPERATOR, " ")

        val terms = plainQuery.split(WHITESPACE).filter { it.isNotEmpty() }

        // A query made only of tag operators keeps every page with those tags. All of them score
        // 0, so pinned state and recency decide the order.
        if (terms.isEmpty() && operatorTags.isEmpty()) return emptyList()



        return pages

            .mapNotNull { page ->

                val title = page.title.lowercase()

                // Terms are matched against the plain-text bodyContent, not the serialized body.
                val body = page.bodyContent.lowercase()

                val tagTokens = normalizeTags(page.tags)

                if (operatorTags.isNotEmpty() && !operatorTags.all { it in tagTokens }) {

                    return@mapNotNull null

                }

                var score = 0.0

                for (term in terms) {

                    val t = term.lowercase()

                    val inTitle = title.contains(t)

                    val inBody = body.contains(t)

                    // Unlike the exact operator check, a term matches a tag by substring, so 'mat'
                    // hits 'math'.
                    val inTags = tagTokens.any { it.contains(t) }

                    // Terms are combined with AND: a single missing term drops the page.
                    if (!inTitle && !inBody && !inTags) return@mapNotNull null

                    score += when {

                        inTitle && title.startsWith(t) -> 3.0

                        inTitle -> 2.0

                        inTags -> 1.5

                        else -> 1.0

                    }

                }

                Triple(score, page.isPinned, page.updatedAt) to page

            }

            .sortedWith(

                compareByDescending<Pair<Triple<Double, Boolean, Long>, Page>> { it.first.first }

                    .thenByDescending { it.first.second }

                    .thenByDescending { it.first.third },

            )

            .map { it.second }

    }


    // Blank titles are exempt from the check. excludeId names a page whose own row should not
    // count as a clash.
    private suspend fun assertUniquePageTitle(title: String, excludeId: String = "") {

        if (title.isBlank()) return

        if (db.pageDao().countLiveByTitle(title, excludeId) > 0) {

            throw DuplicatePageTitleException(title)

        }

    }

    // createPage and renamePage throw this before writing. savePage throws it after writing the
    // rest of the change.
    class DuplicatePageTitleException(val title: String) :

        Exception("A page named \"$title\" already exists")


    suspend fun createPage(

        sectionId: String,

        title: String,

        body: String = "",

        bodyContent: String = "",

        writingMode: String = ""

    ): String {

        /**
         * An empty or whitespace title becomes 'Untitled', and that title is itself subject to the
         * uniqueness check.
         */
        val cleanTitle = title.trim().ifEmpty { "Untitled" }

        assertUniquePageTitle(cleanTitle)

        /**
         * Callers may supply the plain text directly. Otherwise it is derived from the body by
         * extractPlainText.
         */
        val resolvedBodyContent = if (bodyContent.isNotEmpty()) bodyContent

            else extractPlainText(body)

        val page = Page(

            sectionId = sectionId,

            title = cleanTitle,

            body = body,

            bodyContent = resolvedBodyContent,

            position = nextPosition(sectionId),

            writingMode = writingMode,

        )

        db.pageDao().insert(page)

        /**
         * Links are built after the insert. A blank body skips the title lookups.
         */
        if (body.isNotBlank()) refreshLinks(page.id, body)

        return page.id

    }

    // Ignores missing pages, trashed pages and saves where the title and body are unchanged.
    // Because that check compares only the raw title and body, a change to bodyContent alone is
    // not saved. Link rows are not touched here.
    suspend fun savePage(pageId: String, title: String, body: String, bodyContent: String = "") {

        val current = db.pageDao().getById(pageId) ?: return

        if (current.deletedAt != null) return

        if (current.title == title && current.body == body) return

        val resolvedBodyContent = if (bodyContent.isNotEmpty()) bodyContent

            else extractPlainText(body)

        val cleanTitle = title.trim().ifEmpty { "Untitled" }

        // A clash exists only when the cleaned title differs from the stored one and another live
        // page already holds it.
        val titleClash = cleanTitle != current.title &&

            cleanTitle.isNotBlank() &&

            db.pageDao().countLiveByTitle(cleanTitle, current.id) > 0

        // On a clash, the body is still written under the old title. The exception comes after the
        // write, so the text is kept but the caller learns the rename failed.
        val titleToSave = if (titleClash) current.title else cleanTitle

        db.pageDao().updateContent(

            pageId, titleToSave, body, resolvedBodyContent, System.currentTimeMillis()

        )

        if (titleClash) throw DuplicatePageTitleException(cleanTitle)

    }

    // Joins the text of each box's spans, one line per box. If the body does not deserialize, the
    // raw body itself is used as plain text.
    private fun extractPlainText(body: String): String {

        return try {

            CanvasBox.deserialize(body).joinToString("\n") { box ->

                box.spans.joinToString("") { it.text }

            }

        } catch (_: Exception) {

            body

        }

    }

    // Unlike createPage, an empty title is ignored rather than replaced with 'Untitled'. The
    // page's own row is excluded from the clash count.
    suspend fun renamePage(pageId: String, title: String) {

        val cleanTitle = title.trim()

        if (cleanTitle.isEmpty()) return

        if (db.pageDao().countLiveByTitle(cleanTitle, pageId) > 0) {

            throw DuplicatePageTitleException(cleanTitle)

        }

        db.pageDao().setTitle(pageId, cleanTitle, System.currentTimeMillis())

    }

    suspend fun setPageWritingMode(pageId: String, mode: String) =

        db.pageDao().setWritingMode(pageId, mode)

    suspend fun setPageEnhanceMode(pageId: String, style: String) =

        db.pageDao().setEnhanceMode(pageId, style)

    suspend fun setPageAiApplyMode(pageId: String, mode: String) =

        db.pageDao().setAiApplyMode(pageId, mode)

    // Stamps only this page. restorePage passes no cascade stamp.
    suspend fun deletePage(pageId: String) =

        db.pageDao().softDelete(pageId, System.currentTimeMillis())

    suspend fun restorePage(pageId: String) =

        db.pageDao().restore(pageId, System.currentTimeMillis())

    suspend fun purgePage(pageId: String) = db.pageDao().deleteById(pageId)

    // Returns null for an unknown source or a blank title. When no page has the title, an empty
    // page is created in the source's section at the next position. The source's links are then
    // rebuilt from its stored body, so text that has not been saved yet is not considered.
    suspend fun ensurePageAndLink(sourcePageId: String, rawTitle: String): String? {

        val source = db.pageDao().getById(sourcePageId) ?: return null

        val title = rawTitle.trim()

        if (title.isEmpty()) return null

        val target = db.pageDao().findByTitle(title)

            ?: Page(

                sectionId = source.sectionId,

                title = title,

                position = nextPosition(source.sectionId),

            ).also { db.pageDao().insert(it) }

        refreshLinks(sourcePageId, source.body)

        return target.id

    }

    // Pages and links are read by two separate queries.
    suspend fun getGraphData(): Pair<List<PageWithNotebookColor>, List<PageLink>> {

        val pages = db.pageLinkDao().getAllPagesWithNotebookColor()

        val links = db.pageLinkDao().getAllLinks()

        return Pair(pages, links)

    }

    // Counts boxes per live page. A body that fails to parse counts as 0 instead of failing the
    // whole map.
    suspend fun getPageBoxCounts(): Map<String, Int> {

        val pages = db.pageDao().getAllLive()

        return pages.associate { page ->

            val count = runCatching {

                CanvasBox.deserializeContent(page.body).boxes.size

            }.getOrDefault(0)

            page.id to count

        }

    }

    // Yields one entry per box that carries an embed, across all live pages. Bodies that fail to
    // parse contribute nothing.
    suspend fun getPageEmbeds(): List<PageEmbed> {

        val pages = db.pageDao().getAllLive()

        return pages.flatMap { page ->

            runCatching { CanvasBox.deserialize(page.body) }

                .getOrDefault(emptyList())

                .mapNotNull { box ->

                    box.embed?.let { embed ->

                        PageEmbed(page.id, box.id, embed.name)

                    }

                }

        }

    }

    suspend fun getAllPageTitles(): List<String> =

        db.pageDao().getAllPageTitles()

    // Any DAO or encoding exception is caught and returned as a failed Result.
    suspend fun exportLibraryJson(): Result<String> = runCatching {

        val exportedAt = System.currentTimeMillis()

        val notebooks = db.notebookDao().getAll()

        val sections = db.sectionDao().getAll()

        val pages = db.pageDao().getAll()

        val bundle = BundleMappers.fromRows(

            exportedAt,

            notebooks,

            sections,

            pages,

        )

        BackupCodec.encode(bundle)

    }

    // Checks the version and that the bundle is non-empty before touching any data. Then, inside
    // one transaction, it clears links, pages, sections and notebooks, and inserts notebooks,
    // sections and pages. Success reports how many notebooks were in the bundle.
    suspend fun restoreLibrary(json: String): Result<Int> = runCatching {

        val bundle = BackupCodec.decode(json)

        require(bundle.version in SUPPORTED_BACKUP_VERSIONS) {

            "That file was made by a different version of Tordetia (v${bundle.version})."

        }

        require(bundle.notebooks.isNotEmpty() || bundle.sections.isNotEmpty() || bundle.pages.isNotEmpty()) {

            "That file doesn't contain any Tordetia notes."

        }

        db.withTransaction {

            db.pageLinkDao().deleteAll()

            db.pageDao().deleteAll()

            db.sectionDao().deleteAll()

            db.notebookDao().deleteAll()

            db.notebookDao().insertAll(bundle.notebooks.map(BundleMappers::toNotebook))

            db.sectionDao().insertAll(bundle.sections.map(BundleMappers::toSection))

            // Page titles are deduplicated before insert. Links are then rebuilt from every
            // bundled page's body, with titles looked up against the rows just inserted.
            db.pageDao().insertAll(BundleMappers.dedupeTitles(bundle.pages).map(BundleMappers::toPage))

            bundle.pages.forEach { page -> refreshLinks(page.id, page.body) }

        }

        bundle.notebooks.size

    }

    // Works over live pages only. Words are the whitespace-separated tokens of bodyContent. Links
    // are raw [[...]] matches in body, and a repeated link counts each time.
    suspend fun getInsights(): PageInsights {

        val pages = db.pageDao().getAllLive()

        var words = 0

        var links = 0

        val editDays = linkedSetOf<Long>()

        for (p in pages) {

            if (p.bodyContent.isNotBlank()) words += p.bodyContent.split(WHITESPACE).count { it.isNotBlank() }

            links += WIKI_LINK.findAll(p.body).count()

            // Each page adds the calendar day of its last update in the device's time zone. The
            // set holds each day once, and StreakMath compares those days with today's epoch day.
            editDays += Instant.ofEpochMilli(p.updatedAt).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

        }

        val streak = StreakMath.streak(editDays, LocalDate.now().toEpochDay())

        return PageInsights(pages.size, words, links, streak)

    }

    suspend fun refreshPageLinks(pageId: String, text: String) = refreshLinks(pageId, text)

    // Resolves each parsed title to a page id and drops titles with no page, self-links and
    // duplicates. The full list, possibly empty, then goes to replaceForSource for this page.
    private suspend fun refreshLinks(pageId: String, body: String) {

        val targets = WikiLinkParser.titles(body)

            .mapNotNull { db.pageDao().findByTitle(it)?.id }

            .filter { it != pageId }

            .distinct()

            .map { PageLink(sourcePageId = pageId, targetPageId = it) }

        db.pageLinkDao().replaceForSource(pageId, targets)

    }

}
