/*
 * Builds two starter notebooks and a sample flashcard deck from markdown pages held in memory.
 * `create` makes each notebook and then its section. Each page's markdown is converted by `spans`
 * into `TextSpan` runs, wrapped by `body` in a single `CanvasBox`, and stored through
 * `createPage`. A second pass then hands each page's raw markdown, not its serialised body, to
 * `refreshPageLinks`. The deck is filled from `CARDS` last, and only the two notebook ids are
 * returned.
 */
package com.tordetia.app.data

import com.tordetia.app.data.repo.FlashcardRepository
import com.tordetia.app.data.repo.NoteRepository

/**
 * Two small, finished notebooks a new learner can open straight away: a tour of the app
 * and a Physics note that shows the tools working.
 *
 * Each page is written as indented markdown, then trimmed and flattened into [TextSpan]s.
 * Page names become links by wrapping them in `[[...]]`, which is how cross-notebook linking
 * is demonstrated.
 */
object SampleLibrary {

    /**
     * Font size given only to `## ` heading spans; every other span keeps `TextSpan`'s default
     * size.
     */
    private const val HEADING_SP = 20f

    /**
     * The markdown keeps its `[[...]]` brackets, both in the serialised body (`inline` splits only
     * on `**`) and in the raw text passed to `refreshPageLinks`.
     */
    data class SamplePage(val title: String, val markdown: String)

    /**
     * These pages link to "Linking your notes" and "Studying with Tordetia", and across notebooks
     * to "Forces and motion" in `PHYSICS`, a title that must match exactly.
     */
    val START_HERE: List<SamplePage> = listOf(
        SamplePage(
            "Welcome to Tordetia",
            """
            Your notebook with a brain. Everything you write stays on this computer, and Tordetia's AI runs here too, so it works without the internet once its model has downloaded.

            ## How your notes are organised
            - **Notebooks** hold **sections**, and sections hold **pages**, like a ring binder.
            - Make a notebook for each subject from **Home → Create → New notebook**. These sample notebooks are yours to change or delete, and they don't count towards your plan's notebook limit.

            ## Writing
            - Pages are typed documents: bold, italics, colours, highlights, fonts and sizes.
            - Have a pen or drawing tablet? Turn it on in **Settings → Pen** to write by hand, then use the **Lasso** to turn your handwriting into text.
            - When a page's AI is **Active**, pause for a moment and auto-elevate quietly tidies what you wrote. You can turn that off in **Settings → AI**.

            ## Where next
            - [[Linking your notes]] shows how to connect ideas.
            - [[Studying with Tordetia]] covers the AI study tools.
            - **Settings → Explain** describes everything in the app.
            """,
        ),
        SamplePage(
            "Linking your notes",
            """
            Put a page's title in double square brackets and it becomes a link, like this: [[Forces and motion]]. If no page has that title yet, Tordetia makes one.

            - The foot of every page lists its **Linked mentions**: the pages that link to it.
            - **The Web** (on Home) draws your pages and their links as a map, so you can see how your subjects connect.
            - Links work across notebooks: this page links to the Physics sample.
            """,
        ),
        SamplePage(
            "Studying with Tordetia",
            """
            ## On a page
            - Highlight some text, or use the whole note, and choose **Expand**, **Simplify** or **Summarise**. Each one checks the facts first.
            - **Ask about this note** opens a chat that has read the page.

            ## Flashcards
            - **Review → Make flashcards** turns your pages into a deck.
            - Try the sample deck, **Forces (sample)**, in Review.

            ## Materials
            - Add PDFs, Word files and slides in **Materials**. Ask questions about them, read their key points, and practise exam-style questions that the AI marks.

            ## Your plan
            - Each press of an AI button is one AI action, and your plan includes a number of them each week. **Settings → Plan** shows how many are left.
            """,
        ),
    )

    /**
     * The two pages link to each other by title, so renaming either one needs the matching
     * `[[...]]` text changed too.
     */
    val PHYSICS: List<SamplePage> = listOf(
        SamplePage(
            "Forces and motion",
            """
            ## Newton's laws
            - **First law:** an object stays at rest, or keeps moving at a steady speed in a straight line, unless a resultant force acts on it.
            - **Second law:** an object's acceleration is proportional to the resultant force on it and inversely proportional to its mass: F = ma.
            - **Third law:** when two objects interact, they exert equal and opposite forces on each other.

            ## Weight
            Weight is the force of gravity on a mass: W = mg. On Earth, g is about 9.8 N/kg, so a 2 kg mass weighs about 19.6 N.

            ## Worked example
            A resultant force of 12 N acts on a 3 kg trolley. Its acceleration is a = F ÷ m = 12 ÷ 3 = 4 m/s².

            Next: [[Momentum]].
            """,
        ),
        SamplePage(
            "Momentum",
            """
            Momentum is mass multiplied by velocity: p = mv, measured in kg m/s. It has a direction, because velocity does.

            ## Conservation of momentum
            In a closed system, the total momentum before an event equals the total momentum after it.

            ## Worked example
            A 1,000 kg car moving at 20 m/s has momentum p = 1,000 × 20 = 20,000 kg m/s.

            ## Force and momentum
            Force equals the rate of change of momentum: F = Δp ÷ t. Airbags and crumple zones make a collision last longer, so the force on the people inside is smaller.

            Back to [[Forces and motion]].
            """,
        ),
    )

    /** Sample flashcards, shipped as a deck the learner can revise immediately. They match
     *  the Forces and momentum notes above. */
    val CARDS: List<Pair<String, String>> = listOf(
        "What is Newton's second law as an equation?" to
            "F = ma: resultant force (N) = mass (kg) × acceleration (m/s²).",
        "What is the equation for weight?" to
            "W = mg, where g is about 9.8 N/kg on Earth.",
        "What is the unit of momentum?" to "kg m/s",
        "What does conservation of momentum say?" to
            "In a closed system, the total momentum before an event equals the total momentum after it.",
        "Why do airbags reduce injuries in a crash?" to
            "They make the collision last longer, so the rate of change of momentum, and so the force, is smaller.",
    )

    /** Create the sample notebooks, their pages, the links between them, and a small sample
     *  flashcard deck. Returns the ids of the notebooks created. */
    suspend fun create(repo: NoteRepository, flashcards: FlashcardRepository): Set<String> {
        // Each section is created from the id its notebook call returned, so a notebook must exist
        // before its section.
        val startHere = repo.createNotebook("Start here", 0)
        val startSection = repo.createSection(startHere, "Welcome")
        val physics = repo.createNotebook("Physics (sample)", 1)
        val physicsSection = repo.createSection(physics, "Forces")

        // Pairs each `SamplePage` with the page id `createPage` returns. `map` runs in list order,
        // so `START_HERE` pages are created before `PHYSICS` pages, and the joined list keeps that
        // order for the link pass.
        val made = START_HERE.map { it to repo.createPage(startSection, it.title, body(it.markdown)) } +
            PHYSICS.map { it to repo.createPage(physicsSection, it.title, body(it.markdown)) }
        // Links are written after every page exists.
        made.forEach { (page, id) -> repo.refreshPageLinks(id, page.markdown) }

        // A sample deck, so Review opens to something a learner can revise at once.
        val deck = flashcards.createDeck(
            "Forces (sample)",
            "Sample cards from Physics (sample) → Forces",
            1,
        )
        // Cards are added as question-to-answer pairs into the deck id that `createDeck` just
        // returned.
        flashcards.addAll(CARDS, deckId = deck)

        // Section, page and deck ids are not returned, only the two notebook ids.
        return setOf(startHere, physics)
    }

    /** One text box with the page's content, in serialised form. */
    fun body(markdown: String): String =
        CanvasBox.serialize(listOf(CanvasBox(spans = spans(markdown))))

    /**
     * Produces one flat span list for the whole page: one or more spans per source line, with a
     * `"\n"` span between lines.
     */
    fun spans(markdown: String): List<TextSpan> {
        // `trimIndent` removes the raw literal's shared indentation, and `trim` drops any
        // whitespace left at either end, so the list neither starts nor ends with a newline.
        val lines = markdown.trimIndent().trim().lines()
        val out = mutableListOf<TextSpan>()
        lines.forEachIndexed { i, raw ->
            val line = raw.trimEnd()
            when {
                // For example, `## Weight` becomes the single span "Weight", bold at `HEADING_SP`.
                // `**` inside a heading is not processed, so any asterisks stay as literal text.
                line.startsWith("## ") -> out += TextSpan(line.removePrefix("## "), bold = true, fontSizeSp = HEADING_SP)
                // For example, `- **Notebooks** hold` gives "• ", then "" (dropped by the final
                // filter), then "Notebooks" in bold, then " hold".
                line.startsWith("- ")  -> { out += TextSpan("• "); out += inline(line.removePrefix("- ")) }
                else                   -> out += inline(line)
            }
            // A blank paragraph-separator line gives an empty span that the filter removes, but
            // its `"\n"` stays. Two newlines in a row therefore still separate paragraphs.
            if (i < lines.lastIndex) out += TextSpan("\n")
        }
        // Empty lines would become empty spans; drop them.
        return out.filter { it.text.isNotEmpty() }
    }

    /** Bold for the parts between `**` pairs; a line with an unmatched `**` stays plain. */
    private fun inline(text: String): List<TextSpan> {
        // Splitting on `**` puts the text inside each pair at an odd index: "a **b** c" gives ["a
        // ", "b", " c"].
        val parts = text.split("**")
        // An unmatched `**` yields an even part count, such as "a **b" giving ["a ", "b"]. The
        // whole line then stays one plain span, asterisks included.
        if (parts.size % 2 == 0) return listOf(TextSpan(text))
        // Empty parts, such as the leading "" when a line starts with `**`, are kept here and
        // removed by the filter in `spans`.
        return parts.mapIndexed { index, part -> TextSpan(part, bold = index % 2 == 1) }
    }
}
