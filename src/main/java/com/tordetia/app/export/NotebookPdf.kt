package com.tordetia.app.export

import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.EmbedKind
import com.tordetia.app.data.TextSpan
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.MathText
import java.io.File
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentInformation
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem

/**
 * Writes a [PdfNotebook] as an indexed A4 PDF.
 *
 * Structure: a cover page (name + section/page counts + export date) carrying the table of
 * contents (sections in the medium face, pages indented and numbered, rows with a target linking
 * to their page), continued on further pages as needed, then each section's notes. Every note
 * opens with its title large and a meta line — created / last-edited dates and tags — and the
 * first note of a section is preceded by a small section eyebrow.
 *
 * Body boxes are reflowed to page width with word-wrap and the span's colour / highlight /
 * underline / strikethrough / font family. Handwriting notes are drawn as a scaled vector canvas
 * of their boxes, connectors and ink; embedded images are embedded for real. PDF bookmarks
 * (document outline) point at each section and each note, and "n / N" footers run on every page
 * but the first.
 */
class NotebookPdf(
    private val fonts: PdfFonts,
    private val doc: PDDocument
) {
    // ---- Page geometry (PDFBox points; 1pt = 1/72 inch) ----
    private val pageW = PDRectangle.A4.width
    private val pageH = PDRectangle.A4.height
    private val left = 56f
    private val right = pageW - 56f
    private val top = 64f
    private val bottom = pageH - 60f

    private val contentW = right - left

    // ---- Palette (ARGB) ----
    private val ink = 0xFF172638.toInt()
    private val muted = 0xFF536479.toInt()
    private val blue = 0xFF1457DF.toInt()
    private val hairline = 0xFFCCD9E9.toInt()
    private val connector = 0xFF1045B0.toInt()

    private val bodySize = 11f

    // ---- Cursor state for the page being written ----
    private var page: PDPage? = null
    private var cs: PDPageContentStream? = null
    private var y = top

    /** Where each note begins, by its (section, page) position in the notebook. Drives the
     *  contents links, the bookmarks and, via the page's index, the printed page numbers. */
    private val noteStarts = LinkedHashMap<Pair<Int, Int>, PDPage>()

    /** Leading bullet symbols / ordinals, measured to indent the wrapped lines after them. */
    private val bulletPrefix = Regex("^(\\s*)([•◦▪\\-*]|\\d+[.)])\\s+")

    /** Contents rows queued as link annotations, resolved once the front matter is in place. */
    private val tocRects = mutableListOf<Triple<PDPage, PDRectangle, Pair<Int, Int>>>()

    /** Serialise [notebook] to [out] as a complete PDF document. */
    fun write(notebook: PdfNotebook, out: OutputStream) {
        // ---- Body pages: cover + contents are composed after every note has been written,
        // because their contents (and the printed page numbers) depend on where each note
        // landed. ----
        for ((si, section) in notebook.sections.withIndex()) {
            for ((pi, note) in section.pages.withIndex()) {
                newPage()
                // This records only the note's first page, so notes that spill over still link and
                // number to where they start.
                noteStarts[si to pi] = page!!
                if (pi == 0) sectionHeader(si, section)
                noteHeader(note)
                noteBody(note)
            }
        }
        // Closes the last note's stream; every later step opens its own streams.
        closeStream()

        // ---- The front matter goes in first, so physical position == printed number. ----
        val contentPages = doc.pages.toList()
        val toc = contentsPages(notebook)
        // Each contents page is inserted before the same first body page, so the pages end up in
        // list order ahead of the body, cover first. With no body pages they are simply appended.
        // contentPages is captured before this loop, so the anchor never moves.
        for (p in toc) {
            val before = contentPages.firstOrNull()
            if (before != null) doc.pages.insertBefore(p, before) else doc.addPage(p)
        }
        linkContents()

        // ---- Bookmarks — the document outline panel readers show as the index ----
        bookmarks(notebook)

        // ---- Footers (skipping the cover) ----
        footers(notebook)

        doc.documentInformation = PDDocumentInformation().also { info ->
            info.title = notebook.name
            info.creator = "Tordetia"
            info.producer = "Tordetia"
            info.creationDate = Calendar.getInstance().apply { timeInMillis = notebook.exportedAt }
        }
        doc.save(out)
    }

    // ---- Page & cursor primitives -------------------------------------------------

    private fun newPage() {
        closeStream()
        val p = PDPage(PDRectangle.A4)
        doc.addPage(p)
        page = p
        cs = PDPageContentStream(doc, p)
        y = top
    }

    private fun closeStream() {
        cs?.close()
        cs = null
    }

    /** Guarantee [height] points of room at the cursor, breaking to a fresh page if needed. */
    private fun ensure(height: Float) {
        // y grows downward from the top, and content must end by bottom, 60pt above the page's
        // lower edge.
        if (y + height > bottom) newPage()
    }

    /** PDFBox's origin is bottom-left; everything in this drawer is specified from the top. */
    private fun pdfY(fromTop: Float): Float = pageH - fromTop

    /**
     * Alpha is dropped; only RGB reaches the stream.
     */
    private fun fill(stream: PDPageContentStream, argb: Int) {
        stream.setNonStrokingColor(
            (argb shr 16 and 0xFF) / 255f,
            (argb shr 8 and 0xFF) / 255f,
            (argb and 0xFF) / 255f
        )
    }

    private fun stroke(stream: PDPageContentStream, argb: Int) {
        stream.setStrokingColor(
            (argb shr 16 and 0xFF) / 255f,
            (argb shr 8 and 0xFF) / 255f,
            (argb and 0xFF) / 255f
        )
    }

    /**
     * Draw [text] at baseline [x],[baseline] (origin top-left), switching the embedded face as
     * runs of the chain change. Returns the advance drawn, in points. [tracking] spaces letters.
     */
    private fun text(
        text: String,
        x: Float,
        baseline: Float,
        size: Float,
        chain: List<PdfFonts.Face>,
        color: Int,
        tracking: Float = 0f,
        stream: PDPageContentStream = cs!!
    ): Float {
        var cx = x
        for ((run, face) in fonts.runs(text, chain)) {
            // Font widths are in thousandths of the text size, so 500 units at 11pt advance 5.5pt.
            // A run the face cannot measure or show adds no advance and draws nothing, rather than
            // aborting the export.
            val w = runCatching { face.pdf.getStringWidth(run) }.getOrDefault(0f) / 1000f * size
            runCatching {
                stream.beginText()
                try {
                    stream.setFont(face.pdf, size)
                    fill(stream, color)
                    // Character spacing is text state that outlives endText, so it is reset below.
                    // Otherwise every later run on this stream would be tracked too.
                    if (tracking != 0f) stream.setCharacterSpacing(tracking)
                    stream.newLineAtOffset(cx, pdfY(baseline))
                    stream.showText(run)
                } finally {
                    if (tracking != 0f) stream.setCharacterSpacing(0f)
                    stream.endText()
                }
            }
            // Tracking is added per code point, as in measure, so measured and drawn widths agree.
            cx += w + tracking * run.codePointCount(0, run.length)
        }
        return cx - x
    }

    /** Advance a string will take, in points, at [size], plus [tracking] per code point. */
    private fun measure(text: String, chain: List<PdfFonts.Face>, size: Float, tracking: Float = 0f): Float =
        fonts.width(text, chain, size) + tracking * text.codePointCount(0, text.length)

    /** The app’s section eyebrow: tracked small capitals in accent, advancing the cursor. */
    private fun eyebrow(label: String, color: Int) {
        val chain = fonts.chainFrom(fonts.medium())
        ensure(18f)
        text(label.uppercase(), left, y + 9f, 8.5f, chain, color, tracking = 0.9f)
        y += 18f
    }

    // ---- Structure ----------------------------------------------------------------

    /** Greedily wrap a plain string to [width] points at spaces — labels and titles. */
    private fun wrapPlain(text: String, chain: List<PdfFonts.Face>, size: Float, width: Float): List<String> {
        val lines = mutableListOf<String>()
        for (paragraph in text.split('\n')) {
            var line = ""
            for (word in paragraph.split(' ')) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // The first word of a line is always taken, so a single word wider than width gets
                // its own overflowing line rather than being split.
                if (line.isEmpty() || measure(candidate, chain, size) <= width) line = candidate
                else {
                    lines.add(line); line = word
                }
            }
            lines.add(line)
        }
        return lines
    }

    /** Compact in-flow marker for a section change, above its first note. */
    private fun sectionHeader(index: Int, section: PdfSection) {
        eyebrow("Section ${index + 1} · ${section.name}", blue)
        y += 2f
    }

    private fun noteHeader(note: PdfNote) {
        val chain = fonts.chainFrom(fonts.medium())
        val title = note.title.ifBlank { "Untitled" }
        for (line in wrapPlain(title, chain, 20f, contentW)) {
            ensure(28f)
            text(line, left, y + 20f, 20f, chain, ink)
            y += 28f
        }
        val meta = buildString {
            append("Created ").append(date(note.createdAt))
            // Edits within a minute of creation are not shown as a separate date.
            if (note.updatedAt - note.createdAt > 60_000L)
                append(" · Last edited ").append(date(note.updatedAt))
            if (note.tags.isNotEmpty()) append(" · ").append(note.tags.joinToString(" ") { "#$it" })
        }
        text(meta, left, y + 10f, 8.5f, fonts.chain(null, FontStyle.REGULAR), muted)
        y += 18f
        rule(y)
        y += 16f
    }

    private fun rule(at: Float, color: Int = hairline) {
        val s = cs ?: return
        stroke(s, color)
        s.setLineWidth(0.6f)
        s.moveTo(left, pdfY(at)); s.lineTo(right, pdfY(at)); s.stroke()
    }

    /**
     * The fixed UK locale keeps month abbreviations independent of the device language; the zone
     * is the system default.
     */
    private fun date(millis: Long): String = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

    // ---- Body ---------------------------------------------------------------------

    /** Handwriting notes are drawn as one scaled vector canvas — boxes, connectors and ink —
     *  by [drawCanvas]. Other notes flow their boxes top-to-bottom, left-to-right, with any
     *  ink drawn beneath. A note without content falls back to its plain body text. */
    private fun noteBody(note: PdfNote) {
        // Unparseable bodies count as having no content and fall back to the plain body text
        // below.
        val content = runCatching { CanvasBox.deserializeContent(note.body) }.getOrNull()
        val boxes = content?.boxes.orEmpty()
        val strokes = content?.strokes.orEmpty()
        val hasText = boxes.any { it.embed != null || it.spans.any { s -> s.text.isNotBlank() } }
        if (!hasText && strokes.isEmpty()) {
            val fallback = note.bodyContent.trim()
            if (fallback.isNotEmpty()) flowSpans(listOf(TextSpan(fallback)))
            else {
                text("This page is empty.", left, y + 11f, 10f, fonts.chain(null, FontStyle.ITALIC), muted)
                y += 18f
            }
            return
        }
        if (note.handwriting) {
            val connectors = content?.connectors.orEmpty().map { (it.fromBoxId to it.toBoxId) to it.colorHex }
            drawCanvas(boxes, connectors, strokes)
            return
        }
        // Flow order is top to bottom, then left to right for boxes at the same y.
        for (box in boxes.sortedWith(compareBy({ it.y }, { it.x }))) {
            val embed = box.embed
            when {
                embed == null -> if (box.spans.any { it.text.isNotEmpty() }) flowSpans(box.spans)
                embed.kind == EmbedKind.IMAGE -> flowImage(File(embed.filePath), embed.name)
                else -> attachmentLine(embed.name)
            }
        }
        if (strokes.isNotEmpty()) {
            y += 8f
            drawCanvas(emptyList(), emptyList(), strokes)
        }
    }

    /** A span's font size, or [DOC_BODY_SP] when it sets none, times [scale] (to points). */
    private fun sizeOf(span: TextSpan, scale: Float) = (span.fontSizeSp ?: DOC_BODY_SP) * scale

    private fun colorOf(hex: String?, fallback: Int): Int = hex?.let {
        runCatching { ColorHex.parse(it) }.getOrNull()
    } ?: fallback

    private class Piece(
        val text: String, val chain: List<PdfFonts.Face>, val size: Float,
        val color: Int, val highlight: Int?, val underline: Boolean, val strike: Boolean,
        val width: Float
    )

    /** One wrapped line: pieces with their x offset and the tallest font size on it. */
    private class Line(val pieces: List<Pair<Float, Piece>>, val size: Float)

    /**
     * Greedy-wrap styled [spans] into lines no wider than [width] (points), preserving manual
     * line breaks, breaking overlong words, and carrying each span’s style. Lines grow to their
     * tallest font. A leading bullet/number indents the paragraph's continuation lines by its
     * width (at most a third of [width]). [scale] converts span font sizes to PDF points.
     */
    private fun layout(spans: List<TextSpan>, width: Float, scale: Float): List<Line> {
        /** A styled word-or-space slice tagged with its origin span. */
        class Token(val text: String, val span: TextSpan, val space: Boolean)

        fun piece(t: String, span: TextSpan): Piece {
            val chain = fonts.chain(span.fontFamily, FontStyle.of(span.bold, span.italic))
            val size = sizeOf(span, scale)
            return Piece(
                t, chain, size, colorOf(span.colorHex, ink),
                span.highlightHex?.let { colorOf(it, 0).takeIf { c -> c != 0 } },
                span.underline, span.strikethrough,
                measure(t, chain, size)
            )
        }
        // Flatten into paragraphs of spans, split at manual line breaks.
        val paragraphs = mutableListOf<MutableList<TextSpan>>(mutableListOf())
        for (span in spans) {
            val pieces = MathText.toUnicode(span.text).split('\n')
            pieces.forEachIndexed { i, part ->
                if (i > 0) paragraphs.add(mutableListOf())
                // Each '\n' opens a new paragraph, even across span boundaries. An empty part adds
                // no span but still ends the paragraph.
                if (part.isNotEmpty()) paragraphs.last().add(span.copy(text = part))
            }
        }

        val lines = mutableListOf<Line>()
        for (para in paragraphs) {
            if (para.isEmpty()) {
                // An empty paragraph still takes a blank line at the default size. It comes from
                // consecutive or trailing breaks, or from no spans at all.
                lines.add(Line(emptyList(), DOC_BODY_SP * scale)); continue
            }
            // Split into word/space tokens.
            val tokens = mutableListOf<Token>()
            for (span in para) {
                val t = span.text
                var i = 0
                while (i < t.length) {
                    val space = t[i] == ' '
                    var j = i
                    while (j < t.length && (t[j] == ' ') == space) j++
                    tokens.add(Token(t.substring(i, j), span, space)); i = j
                }
            }
            val plain = para.joinToString("") { it.text }
            val m = bulletPrefix.find(plain)
            val indent = if (m != null) {
                val s = para.first(); val f = fonts.chain(s.fontFamily, FontStyle.of(s.bold, s.italic))
                // The bullet is measured in the first span's style and capped at a third of the
                // width, so a long ordinal cannot squeeze the rest of the paragraph.
                measure(m.value, f, sizeOf(s, scale)).coerceAtMost(width / 3)
            } else 0f

            var current = mutableListOf<Pair<Float, Piece>>()
            var x = 0f
            var lineSize = 0f
            var firstLine = true

            fun finish() {
                // Trim trailing spaces off the emitted line.
                while (current.isNotEmpty() && current.last().second.text.isBlank()) current.removeAt(current.lastIndex)
                lines.add(Line(current, if (lineSize > 0f) lineSize else DOC_BODY_SP * scale))
                // Continuation lines start at the bullet indent; only the first line starts at 0.
                current = mutableListOf(); x = indent; lineSize = 0f; firstLine = false
            }

            fun place(p: Piece) {
                current.add(x to p); x += p.width; lineSize = maxOf(lineSize, p.size)
            }

            var k = 0
            while (k < tokens.size) {
                val tok = tokens[k]
                if (tok.space) {
                    // Spaces at the start of a wrapped line are dropped; the first line keeps them.
                    if (current.isNotEmpty() || firstLine) place(piece(tok.text, tok.span))
                    k++; continue
                }
                // Gather the next word.
                var end = k
                // A word runs across span boundaries, so a style change mid-word never becomes a
                // break point.
                while (end < tokens.size && !tokens[end].space) end++
                val word = tokens.subList(k, end).map { piece(it.text, it.span) }
                val ww = word.sumOf { it.width.toDouble() }.toFloat()
                // Break only if the line already holds a non-space piece, so leading spaces alone
                // never produce an empty line.
                if (x + ww > width && current.any { it.second.text.isNotBlank() }) finish()
                // This is checked after any break, against the room left on the current line.
                if (ww > width - x) {
                    // Overlong word: break mid-word into chunks that fit.
                    for (p in word) {
                        var rest = p.text
                        while (rest.isNotEmpty()) {
                            var n = rest.length
                            // n stops at 1, so at least one character is placed per pass even if
                            // it alone exceeds the width, and the loop always progresses.
                            while (n > 1 && x + measure(rest.substring(0, n), p.chain, p.size) > width) n--
                            val part = rest.substring(0, n)
                            place(
                                Piece(
                                    part, p.chain, p.size, p.color, p.highlight, p.underline, p.strike,
                                    measure(part, p.chain, p.size)
                                )
                            )
                            rest = rest.substring(n)
                            if (rest.isNotEmpty()) finish()
                        }
                    }
                } else word.forEach(::place)
                k = end
            }
            finish()
        }
        return lines
    }

    /** Paint one wrapped [line] with its baseline at [baseline] starting at [x0] (points from the
     *  top / left). Honours highlight, underline and strikethrough per piece. */
    private fun drawLine(line: Line, x0: Float, baseline: Float, stream: PDPageContentStream = cs!!) {
        for ((dx, p) in line.pieces) {
            val x = x0 + dx
            p.highlight?.let {
                // The highlight runs from 0.28 × size below the baseline to 0.97 × size above it.
                fill(stream, it); stream.addRect(x, pdfY(baseline + p.size * 0.28f), p.width, p.size * 1.25f); stream.fill()
            }
            text(p.text, x, baseline, p.size, p.chain, p.color, stream = stream)
            if (p.underline || p.strike) {
                stroke(stream, p.color); stream.setLineWidth(maxOf(0.5f, p.size * 0.06f))
                // Underline sits 0.14 × size below the baseline and strikethrough 0.30 × size
                // above it; both are drawn when both are set.
                val at = if (p.underline) baseline + p.size * 0.14f else baseline - p.size * 0.30f
                stream.moveTo(x, pdfY(at)); stream.lineTo(x + p.width, pdfY(at)); stream.stroke()
                if (p.underline && p.strike) {
                    val st = baseline - p.size * 0.30f
                    stream.moveTo(x, pdfY(st)); stream.lineTo(x + p.width, pdfY(st)); stream.stroke()
                }
            }
        }
    }

    /** Styled text flowed to the content width at the body size. */
    private fun flowSpans(spans: List<TextSpan>) {
        // The scale is 11 / 17, so a span without a size renders at 11pt and a 34sp span at 22pt.
        val scale = bodySize / DOC_BODY_SP
        for (line in layout(spans, contentW, scale)) {
            // At 11pt a line takes 16.5pt, with its baseline 11.22pt below the line top.
            val h = line.size * LINE_HEIGHT
            ensure(h)
            drawLine(line, left, y + line.size * ASCENT)
            y += h
        }
        y += 6f
    }

    private fun flowImage(file: File, name: String) {
        val image = runCatching { PDImageXObject.createFromFileByContent(file, doc) }.getOrNull()
        if (image == null) {
            attachmentLine(name); return
        }
        // 0.75 treats image pixels as 96 per inch, since 72 / 96 points per pixel.
        var w = image.width * 0.75f
        var h = image.height * 0.75f
        // This never enlarges; it caps width at contentW and height at 60% of the printable height
        // (about 430.7pt), so an image always fits on a fresh page. Example: 1000×500px becomes
        // 750×375pt, fit is 483.28 / 750 ≈ 0.644, giving about 483×242pt.
        val fit = minOf(1f, minOf(contentW / w, (bottom - top) * 0.60f / h))
        w *= fit; h *= fit
        ensure(h + 8f)
        cs!!.drawImage(image, left, pdfY(y + h), w, h)
        y += h + 10f
    }

    private fun attachmentLine(name: String) {
        ensure(20f)
        val chain = fonts.chain(null, FontStyle.ITALIC)
        text("Attached file: $name", left, y + 11f, 9.5f, chain, muted)
        y += 18f
    }

    /**
     * Place raw-canvas content — connectors, rounded frames with their (possibly styled)
     * text, embedded images/placeholders and ink — as vectors, scaling the whole layout to
     * the content width.
     *
     * Tall diagrams continue on following pages rather than shrinking;
     * connectors resample onto each page's slice of the layout.
     */
    private fun drawCanvas(
        boxes: List<CanvasBox>,
        connectors: List<Pair<Pair<String, String>, String?>>,
        strokes: List<InkStroke>
    ) {
        // Boxes with no embed and only blank text are dropped. They do not widen the bounds, and
        // connectors to them are skipped because byId lacks them.
        val filtered = boxes.filter { it.embed != null || it.spans.any { s -> s.text.isNotBlank() } }
        // Minimised boxes are laid out and drawn at their full size when it is known.
        val shown = filtered.map { if (it.minimized) it.copy(width = it.fullWidth ?: it.width, height = it.fullHeight ?: it.height) else it }
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (b in shown) {
            minX = minOf(minX, b.x); minY = minOf(minY, b.y)
            maxX = maxOf(maxX, b.x + b.width); maxY = maxOf(maxY, b.y + b.height)
        }
        // Ink bounds grow by the stroke width on each side so thick strokes at the edge are not
        // clipped.
        for (s in strokes) for (p in s.points) {
            val r = s.widthDp
            minX = minOf(minX, p.x - r); minY = minOf(minY, p.y - r)
            maxX = maxOf(maxX, p.x + r); maxY = maxOf(maxY, p.y + r)
        }
        // This is still the initial value only when there are no boxes and no ink points. There is
        // nothing to draw, and the cursor stays put.
        if (minX == Float.MAX_VALUE) return
        // Canvas units map to points at 0.75 at most, shrinking only to fit the width. maxOf(1f)
        // keeps zero-width content from dividing by zero. Height is not constrained here.
        val scale = minOf(0.75f, contentW / maxOf(1f, maxX - minX))

        // Frames grow to fit their wrapped text.
        val textHeights = shown.associate { b ->
            b.id to if (b.embed == null) boxTextHeight(b, scale) else 0f
        }
        // textHeights are in points; dividing by scale converts them back to canvas units so they
        // compare with box heights.
        fun heightOf(b: CanvasBox) = maxOf(b.height, (textHeights[b.id] ?: 0f) / scale)
        // Extend the bottom bound by grown frames so the slicing covers their text.
        for (b in shown) maxY = maxOf(maxY, b.y + (textHeights[b.id] ?: 0f) / scale)

        val totalH = (maxY - minY) * scale
        var drawn = 0f
        // Tall diagrams are sliced rather than shrunk. Each pass redraws the whole canvas clipped
        // to the room left on the page, with wy shifted up by the height already drawn.
        while (drawn < totalH) {
            if (bottom - y < 60f) newPage() // a fresh slice needs room to be meaningful
            val sliceH = minOf(totalH - drawn, bottom - y)
            val sliceTop = y
            val s = cs!!
            s.saveGraphicsState()
            // The clip reaches 4pt past the content width on each side, so frame borders at the
            // edges are not cut.
            s.addRect(left - 4f, pdfY(sliceTop + sliceH), contentW + 8f, sliceH)
            s.clip()
            fun wx(v: Float) = left - minX * scale + v * scale
            fun wy(v: Float) = sliceTop + (v - minY) * scale - drawn

            // ---- Connectors, resampled to this slice. ----
            val byId = shown.associateBy { it.id }
            for ((ends, hex) in connectors) {
                val a = byId[ends.first] ?: continue
                val b = byId[ends.second] ?: continue
                val (from, to) = edgeToEdge(
                    a.x + a.width / 2, a.y + heightOf(a) / 2, a.width / 2, heightOf(a) / 2,
                    b.x + b.width / 2, b.y + heightOf(b) / 2, b.width / 2, heightOf(b) / 2
                ) ?: continue
                stroke(s, colorOf(hex, connector))
                // Connectors are 2 canvas units wide, at least 0.6pt.
                s.setLineWidth(maxOf(0.6f, 2f * scale))
                s.moveTo(wx(from.first), pdfY(wy(from.second)))
                s.lineTo(wx(to.first), pdfY(wy(to.second)))
                s.stroke()
            }

            // ---- Frames with their text. ----
            for (b in shown) {
                val x = wx(b.x); val topY = wy(b.y)
                val w = b.width * scale; val h = maxOf(b.height * scale, textHeights[b.id] ?: 0f)
                roundRect(
                    s, x, topY, w, h, 6f * scale, null,
                    colorOf(b.borderColorHex, hairline),
                    if (b.borderColorHex != null) 1.4f else 0.6f
                )
                val embed = b.embed
                if (embed == null) {
                    var ly = topY + 8f * scale
                    // This uses the same width as boxTextHeight, so the drawn text matches the
                    // grown frame.
                    for (line in layout(b.spans, maxOf(20f, w - 16f * scale), scale)) {
                        drawLine(line, x + 8f * scale, ly + line.size * ASCENT, s)
                        ly += line.size * LINE_HEIGHT
                    }
                } else if (embed.kind == EmbedKind.IMAGE) {
                    val img = runCatching { PDImageXObject.createFromFileByContent(File(embed.filePath), doc) }.getOrNull()
                    if (img != null) {
                        // Fits the image inside the frame, keeping its aspect ratio, and centres
                        // it.
                        val fit = minOf(w / img.width, h / img.height)
                        val iw = img.width * fit; val ih = img.height * fit
                        s.drawImage(img, x + (w - iw) / 2, pdfY(topY + (h + ih) / 2), iw, ih)
                    } else text(embed.name, x + 6f, topY + 14f, 9f, fonts.chain(null, FontStyle.ITALIC), muted, stream = s)
                } else text("Attached file: ${embed.name}", x + 6f, topY + 14f, 9f, fonts.chain(null, FontStyle.ITALIC), muted, stream = s)
            }

            // ---- Ink, sliced with the diagram. ----
            for (stroke in strokes) drawStroke(s, stroke, scale, ::wx, ::wy)
            // Restoring drops the clip before the cursor moves or a new page starts.
            s.restoreGraphicsState()
            drawn += sliceH
            y = sliceTop + sliceH
            // Break only when more remains, so the cursor ends just after the last slice for the
            // content that follows.
            if (drawn < totalH) newPage()
        }
        y += 10f
    }

    /** Total height a box’s wrapped text needs at canvas→point [scale], plus padding. */
    private fun boxTextHeight(b: CanvasBox, scale: Float): Float {
        val h = layout(b.spans, maxOf(20f, b.width * scale - 16f * scale), scale)
            .sumOf { (it.size * LINE_HEIGHT).toDouble() }.toFloat()
        return h + 16f * scale
    }

    /** Stroke an ink [stroke] under caller-supplied PDF coordinate mappers. */
    private fun drawStroke(s: PDPageContentStream, stroke: InkStroke, scale: Float, wx: (Float) -> Float, wy: (Float) -> Float) {
        val pts = stroke.points
        if (pts.isEmpty()) return
        s.saveGraphicsState()
        if (stroke.highlighter) {
            // This is set inside the saved state, so the translucency ends with this stroke.
            s.setGraphicsStateParameters(
                PDExtendedGraphicsState().apply { strokingAlphaConstant = 0.35f }
            )
        }
        stroke(s, colorOf(stroke.colorHex, ink))
        s.setLineWidth(maxOf(0.4f, stroke.widthDp * scale))
        s.setLineCapStyle(1) // round
        s.setLineJoinStyle(1) // round
        s.moveTo(wx(pts[0].x), pdfY(wy(pts[0].y)))
        // A single point becomes a near-zero segment so the round cap paints a dot; a lone moveTo
        // would stroke nothing.
        if (pts.size == 1) s.lineTo(wx(pts[0].x) + 0.01f, pdfY(wy(pts[0].y))) // round-cap dot
        else for (i in 1 until pts.size) s.lineTo(wx(pts[i].x), pdfY(wy(pts[i].y)))
        s.stroke()
        s.restoreGraphicsState()
    }

    /** Rounded rectangle path (cubic corners), stroked or filled. [topY] is from the top. */
    private fun roundRect(
        s: PDPageContentStream, x: Float, topY: Float, w: Float, h: Float, r: Float,
        fill: Int?, border: Int, width: Float = 0.6f
    ) {
        // 0.5523 × r is the usual cubic Bézier control offset for a quarter circle.
        val k = 0.5523f * r
        val x2 = x + w; val yTop = pdfY(topY); val yBot = pdfY(topY + h)
        fun path() {
            s.moveTo(x + r, yTop)
            s.lineTo(x2 - r, yTop); s.curveTo(x2 - r + k, yTop, x2, yTop - r + k, x2, yTop - r)
            s.lineTo(x2, yBot + r); s.curveTo(x2, yBot + r - k, x2 - r + k, yBot, x2 - r, yBot)
            s.lineTo(x + r, yBot); s.curveTo(x + r - k, yBot, x, yBot + r - k, x, yBot + r)
            s.lineTo(x, yTop - r); s.curveTo(x, yTop - r + k, x + r - k, yTop, x + r, yTop)
            s.closePath()
        }
        stroke(s, border); s.setLineWidth(width)
        path()
        if (fill != null) {
            this.fill(s, fill); s.fillAndStroke()
        } else s.stroke()
    }

    /** Clip two boxes’ centre-to-centre segment to their borders. */
    private fun edgeToEdge(
        ax: Float, ay: Float, ahw: Float, ahh: Float,
        bx: Float, by: Float, bhw: Float, bhh: Float
    ): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
        // This works parametrically along a→b: t0 is where the segment leaves a's rectangle and t1
        // where it enters b's. Example: centres (0,0) and (100,0) with half-sizes 10 give t0 = 0.1
        // and t1 = 0.9, so the segment runs (10,0)→(90,0).
        val dx = bx - ax; val dy = by - ay
        fun exit(dx: Float, dy: Float, hw: Float, hh: Float): Float {
            val tx = if (dx == 0f) Float.MAX_VALUE else hw / kotlin.math.abs(dx)
            val ty = if (dy == 0f) Float.MAX_VALUE else hh / kotlin.math.abs(dy)
            return minOf(tx, ty)
        }
        val t0 = exit(dx, dy, ahw, ahh)
        val t1 = 1f - exit(dx, dy, bhw, bhh)
        // Overlapping or touching boxes yield no connector. So do coincident centres, since both
        // deltas are zero and give MAX_VALUE.
        if (t0 >= t1) return null
        return (ax + dx * t0 to ay + dy * t0) to (ax + dx * t1 to ay + dy * t1)
    }

    // ---- Cover + contents ---------------------------------------------------------

    /** The front matter as a page list — built and inserted before the body once known. */
    private fun contentsPages(notebook: PdfNotebook): List<PDPage> {
        val entries = mutableListOf<Entry>()
        notebook.sections.forEachIndexed { si, section ->
            val key = if (section.pages.isNotEmpty()) si to 0 else null
            // A section with no pages gets no key, so its row shows no number and is not a link.
            entries.add(Entry(section.name.ifBlank { "Untitled section" }, true, key, 26f))
            section.pages.forEachIndexed { pi, note ->
                entries.add(Entry(note.title.ifBlank { "Untitled" }, false, si to pi, 17f))
            }
        }
        val coverStart = 262f
        val laterStart = top + 30f
        // Rows fill the cover below its header, then continuation pages.
        val data = mutableListOf(mutableListOf<Entry>())
        // Rows are paginated with the same heights and start offsets the drawing loop uses, so
        // data.size is the final front-matter page count. The list starts with one page, so a
        // cover exists even for an empty notebook.
        run {
            var cursor = coverStart
            for (e in entries) {
                // A row that would cross the bottom margin starts a new continuation page at top +
                // 30.
                if (cursor + e.height > bottom) { data.add(mutableListOf()); cursor = laterStart }
                data.last().add(e)
                cursor += e.height
            }
        }
        val frontMatter = data.size
        // This runs while doc holds only body pages, so a note's printed number is its body index
        // plus the front-matter page count plus one. With two contents pages, the note at body
        // index 0 is printed as page 3. It only holds because the rows are paginated above before
        // any page is drawn.
        val numberOf = noteStarts.mapValues { frontMatter + doc.pages.indexOf(it.value) + 1 }

        val title = fonts.chainFrom(fonts.medium())
        val body = fonts.chain(null, FontStyle.REGULAR)
        val pages = mutableListOf<PDPage>()
        data.forEachIndexed { i, part ->
            val p = PDPage(PDRectangle.A4)
            pages.add(p)
            PDPageContentStream(doc, p).use { s ->
                var cy = if (i == 0) {
                    // Cover mark: an accent rule and the name, big and quiet.
                    fill(s, blue); s.addRect(left, pdfY(170f), 3f, 76f); s.fill()
                    text("TORDETIA NOTEBOOK", left + 16f, 108f, 9f, title, blue, tracking = 1.2f, stream = s)
                    var ty = 140f
                    // The name is limited to two lines so it stays clear of the contents header.
                    for (line in wrapPlain(notebook.name.ifBlank { "Notebook" }, title, 30f, contentW - 16f).take(2)) {
                        text(line, left + 16f, ty, 30f, title, ink, stream = s); ty += 36f
                    }
                    val pageCount = notebook.sections.sumOf { it.pages.size }
                    val meta = "${plural(notebook.sections.size, "section")} · ${plural(pageCount, "page")} · Exported ${date(notebook.exportedAt)}"
                    // The meta line sits below the accent bar, which ends 170pt from the top, even
                    // for a one-line name.
                    text(meta, left + 16f, maxOf(ty, 170f) + 4f, 10f, body, muted, stream = s)
                    text("CONTENTS", left, 236f, 8.5f, title, muted, tracking = 0.9f, stream = s)
                    stroke(s, hairline); s.setLineWidth(0.6f)
                    s.moveTo(left, pdfY(244f)); s.lineTo(right, pdfY(244f)); s.stroke()
                    coverStart
                } else {
                    text("CONTENTS (CONTINUED)", left, top + 10f, 8.5f, title, muted, tracking = 0.9f, stream = s)
                    laterStart
                }
                for (e in part) {
                    val chain = if (e.section) title else body
                    val fontSize = if (e.section) 11.5f else 10f
                    val indent = if (e.section) 0f else 14f
                    val baseline = cy + (if (e.section) 17f else 12f)
                    val pageNo = e.key?.let { numberOf[it] }?.toString().orEmpty()
                    // Reserves room for the right-aligned page number plus a 24pt gap before the
                    // label is truncated.
                    val maxW = right - (left + indent) - measure(pageNo, body, 10f) - 24f
                    val shown = fitLabel(e.label, chain, fontSize, maxW)
                    text(shown, left + indent, baseline, fontSize, chain, ink, stream = s)
                    if (pageNo.isNotEmpty()) text(
                        pageNo, right - measure(pageNo, body, 10f), baseline, 10f, body, muted, stream = s
                    )
                    // Rows with a target become links: tap to jump to that page.
                    e.key?.let { key ->
                        tocRects.add(Triple(p, PDRectangle(left, pdfY(cy + e.height), contentW, e.height), key))
                    }
                    cy += e.height
                }
            }
        }
        return pages
    }

    private class Entry(val label: String, val section: Boolean, val key: Pair<Int, Int>?, val height: Float)

    private fun plural(n: Int, word: String) = if (n == 1) "1 $word" else "$n ${word}s"

    /** Shorten a label to [width] with an ellipsis, by trimming a character at a time. */
    private fun fitLabel(label: String, chain: List<PdfFonts.Face>, size: Float, width: Float): String {
        if (measure(label, chain, size) <= width) return label
        var n = label.length
        // Keeps at least one character; trimEnd avoids a space before the ellipsis.
        while (n > 1 && measure(label.take(n) + "…", chain, size) > width) n--
        return label.take(n).trimEnd() + "…"
    }

    /** Turn each queued contents row into a document-link annotation to its note’s first page. */
    private fun linkContents() {
        for ((page, rect, key) in tocRects) {
            val target = noteStarts[key] ?: continue
            val link = PDAnnotationLink()
            link.rectangle = rect
            // A zero border width hides the frame readers otherwise draw around link areas.
            link.borderStyle = PDBorderStyleDictionary().apply { width = 0f }
            link.action = PDActionGoTo().apply { destination = PDPageFitWidthDestination().apply { setPage(target) } }
            page.annotations.add(link)
        }
    }

    /** Document outline: one bookmark per section, its pages nested beneath. */
    private fun bookmarks(notebook: PdfNotebook) {
        val outline = PDDocumentOutline()
        notebook.sections.forEachIndexed { si, section ->
            val item = PDOutlineItem().apply {
                title = section.name.ifBlank { "Untitled section" }
                // A section with no pages gets a bookmark without a destination.
                noteStarts[si to 0]?.let { p ->
                    destination = PDPageFitWidthDestination().apply { setPage(p) }
                }
            }
            section.pages.forEachIndexed { pi, note ->
                val target = noteStarts[si to pi] ?: return@forEachIndexed
                item.addLast(
                    PDOutlineItem().apply {
                        title = note.title.ifBlank { "Untitled" }
                        destination = PDPageFitWidthDestination().apply { setPage(target) }
                    }
                )
            }
            outline.addLast(item)
        }
        doc.documentCatalog.documentOutline = outline
    }

    /** Notebook name at the left and `n / N` right-aligned, on every page but the cover. */
    private fun footers(notebook: PdfNotebook) {
        val chain = fonts.chain(null, FontStyle.REGULAR)
        val total = doc.numberOfPages
        // This runs after the front matter is inserted, so i + 1 and total count the cover and
        // contents pages and agree with the numbers printed in the contents.
        doc.pages.forEachIndexed { i, p ->
            if (i == 0) return@forEachIndexed
            // resetContext wraps the page's existing content in save/restore, so colour, line
            // width or clipping left by the body cannot leak into the footer.
            PDPageContentStream(doc, p, PDPageContentStream.AppendMode.APPEND, true, true).use { s ->
                val base = pageH - 30f
                // The footer baseline is 30pt above the page's lower edge, below the bottom
                // margin.
                text(fitLabel(notebook.name, chain, 8f, contentW * 0.7f), left, base, 8f, chain, muted, stream = s)
                val num = "${i + 1} / $total"
                text(num, right - measure(num, chain, 8f), base, 8f, chain, muted, stream = s)
            }
        }
    }

    companion object {
        /** Span font size assumed when a span sets none; body text is scaled against it. */
        const val DOC_BODY_SP = 17f

        /** Wrapped-line height as a multiple of the line’s font size. */
        private const val LINE_HEIGHT = 1.5f

        /** Baseline sits this far under the top of a [LINE_HEIGHT] band. */
        private const val ASCENT = 1.02f

        /**
         * Write [notebook] to [file] through a fresh [PDDocument] and the fonts [fontsFor]
         * embeds in it. Both are created and released here.
         */
        fun writeTo(file: File, notebook: PdfNotebook, fontsFor: (PDDocument) -> PdfFonts) {
            // Nested use closes the output stream first, then the fonts, then the document.
            PDDocument().use { doc ->
                fontsFor(doc).use { fonts ->
                    file.outputStream().buffered().use { out ->
                        NotebookPdf(fonts, doc).write(notebook, out)
                    }
                }
            }
        }
    }
}
