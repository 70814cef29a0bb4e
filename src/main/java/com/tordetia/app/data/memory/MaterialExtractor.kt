package com.tordetia.app.data.memory

import java.io.File

import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Matches spaces or tabs that end a line, together with the newline.
 */
private val BLANK_LINE_RUN = Regex("[ \t]+\n")

/** Captures the slide number from a slide entry's file name. */
private val SLIDE_NUMBER = Regex("slide(\\d+)\\.xml$")

/**
 * On-device text/structure extraction for supported materials: PDF/DOCX/PPTX/text files.
 * Images return a clear “not available on desktop yet” error here.
 *
 * DOCX is OOXML → read `word/document.xml` via StAX (no heavy dependency); PPTX reads
 * `ppt/slides/slideN.xml`. Both yield structured [MaterialBlock]s (headings from Word styles; per-slide
 * `N · title` + body blocks) so they stop flattening to one blob. For no-heading inputs we free-text fall
 * back to [MaterialStructure.detectHeadings]. Per-type size caps avoid running out of memory.
 */
class MaterialExtractor {

    /** Extract text to index (no structure). Returns a failure if the file can't be read. */
    suspend fun extract(file: File, mimeType: String): Result<String> =
        extractStructured(file, mimeType).map { it.text }

    /** Extract the file's heading-sectioned blocks (and, for PDFs with a ToC, the outline). */
    suspend fun extractStructured(file: File, mimeType: String): Result<ExtractedMaterial> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (!file.isFile) error("File couldn't be opened.")
                // Size is checked before anything is read, so an oversized file is never loaded.
                // An oversized image gets this message instead of the images error.
                checkSize(file, mimeType)?.let { error(it) }
                val material = when {
                    mimeType.startsWith("text/") -> ExtractedMaterial(
                        MaterialStructure.detectHeadings(clean(file.readText()))
                    )
                    mimeType == "application/pdf" -> extractPdf(file)
                    mimeType.contains("wordprocessingml") -> extractDocx(file)
                    mimeType.contains("presentationml") -> extractPptx(file)
                    mimeType.startsWith("image/") ->
                        error("Reading text out of images isn't available on desktop yet — use a PDF or a text file.")
                    else -> error("Unsupported file type: $mimeType")
                }
                // Sanitize every block, drop empties, then ensure at least one body block is left.
                val blocks = material.blocks
                    .map { it.copy(text = clean(it.text)) }
                    .filter { it.text.isNotBlank() }
                // Heading-only output counts as unreadable, because callers index the body blocks.
                if (blocks.none { it.heading == 0 }) error("No readable text in this file.")
                material.copy(blocks = blocks)
            }
        }

    private fun clean(raw: String): String = raw
        .replace("\u0000", "")
        .replace(BLANK_LINE_RUN, "\n")
        .trim()

    private fun extractPdf(file: File): ExtractedMaterial = org.apache.pdfbox.Loader.loadPDF(file).use { doc ->
        val count = doc.numberOfPages
        val stripper = org.apache.pdfbox.text.PDFTextStripper()
        // ToC bookmarks (one DFS). May be empty — heading detection then provides structure.
        val outline = runCatching { outlineOf(doc) }.getOrDefault(emptyList())
        val blocks = mutableListOf<MaterialBlock>()
        for (p in 1..count) {
            stripper.startPage = p
            stripper.endPage = p
            // A page that fails to extract is treated as empty and skipped, so one bad page
            // doesn't fail the whole document.
            val raw = runCatching { stripper.getText(doc) }.getOrDefault("")
            val text = MaterialStructure.reflow(raw)
            if (text.isEmpty()) continue
            // With an outline, each page stays one body block and the outline supplies the
            // structure. Without one, headings are detected page by page.
            if (outline.isEmpty()) blocks += MaterialStructure.detectHeadings(text, page = p)
            else blocks += MaterialBlock(text = text, heading = 0, page = p)
        }
        if (blocks.isEmpty()) error("This PDF has no text layer (it may be scanned).")
        ExtractedMaterial(blocks, count, outline)
    }

    private fun outlineOf(doc: org.apache.pdfbox.pdmodel.PDDocument): List<OutlineEntry> {
        val root = doc.documentCatalog.documentOutline ?: return emptyList()
        val out = mutableListOf<OutlineEntry>()
        walkOutline(out, doc, root, 1)
        return out
    }

    private fun walkOutline(
        out: MutableList<OutlineEntry>,
        doc: org.apache.pdfbox.pdmodel.PDDocument,
        node: org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode,
        level: Int,
    ) {
        // The root's children are level 1, so entries below level 3 are never visited. The 2000
        // limit is only checked on entry, so one node's children can push the list past it.
        if (level > 3 || out.size > 2000) return // cap depth + total (runaway trees)
        for (item in node.children()) {
            // A missing destination, or a page not found in the document (indexOf gives -1),
            // becomes 0, and the entry is then dropped.
            val page = runCatching { item.findDestinationPage(doc)?.let { doc.pages.indexOf(it) + 1 } }
                .getOrNull() ?: 0
            val title = item.title?.trim().orEmpty()
            if (title.isNotEmpty() && page > 0) out += OutlineEntry(title, level, page)
            walkOutline(out, doc, item, level + 1)
        }
    }

    // MARK: DOCX (OOXML word/document.xml via StAX)

    /** Secure StAX factory — DTD + external entities off (XXE / billion-laughs hardening). */
    private fun xmlFactory(): XMLInputFactory = XMLInputFactory.newInstance().apply {
        setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        setProperty(XMLInputFactory.SUPPORT_DTD, false)
    }

    private fun XMLStreamReader.tagOf(): String {
        val p = prefix
        // Tags are matched by the prefix as written in the file ("w:", "a:"), not by namespace
        // URI.
        return if (p.isNullOrEmpty()) localName else "$p:$localName"
    }

    private fun extractDocx(file: File): ExtractedMaterial {
        java.util.zip.ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml") ?: error("No text found in this Word file.")
            val blocks = mutableListOf<MaterialBlock>()
            val body = StringBuilder()

            // Moves the collected body text (if any) into a body block.
            fun flushBody() {
                if (body.isNotBlank()) blocks += MaterialBlock(text = body.toString().trim())
                body.clear()
            }

            zip.getInputStream(entry).use { input ->
                val reader = xmlFactory().createXMLStreamReader(input)
                try {
                    var para = StringBuilder()
                    var style = ""
                    while (reader.hasNext()) {
                        when (reader.next()) {
                            XMLStreamConstants.START_ELEMENT -> when (reader.tagOf()) {
                                "w:p" -> { para = StringBuilder(); style = "" }
                                "w:t" -> para.append(reader.elementText)
                                "w:tab" -> para.append(' ')
                                "w:pStyle" -> style = (0 until reader.attributeCount)
                                    .firstOrNull { reader.getAttributeLocalName(it) == "val" }
                                    ?.let { reader.getAttributeValue(it) } ?: ""
                            }
                            XMLStreamConstants.END_ELEMENT -> if (reader.tagOf() == "w:p") {
                                val text = para.toString().trim()
                                // Style IDs are lowercased and stripped of spaces, so "Heading 1"
                                // and "heading1" match. Heading 3 and deeper stay body text.
                                val level = when (style.lowercase().replace(" ", "")) {
                                    "heading1", "title" -> 1; "heading2" -> 2; else -> 0
                                }
                                if (text.isNotEmpty()) {
                                    if (level > 0) {
                                        // Body text gathered so far goes in before the heading,
                                        // which keeps the document order.
                                        flushBody()
                                        blocks += MaterialBlock(text = text, heading = level)
                                    } else body.append(text).append('\n')
                                }
                            }
                        }
                    }
                } finally { runCatching { reader.close() } }
            }
            // This emits the body text that follows the last heading, or the whole document when
            // there are no headings.
            flushBody()
            if (blocks.isEmpty()) error("No text found in this Word file.")
            // No Word headings → fall back to free-text detection so long docs still get sections.
            val structured = if (blocks.any { it.heading > 0 }) blocks
            else blocks.flatMap { MaterialStructure.detectHeadings(it.text) }
            return ExtractedMaterial(structured)
        }
    }

    // MARK: PPTX (ppt/slides/slideN.xml via StAX)

    private fun extractPptx(file: File): ExtractedMaterial {
        java.util.zip.ZipFile(file).use { zip ->
            val slides = zip.entries().toList()
                .filter { it.name.startsWith("ppt/slides/slide") && it.name.endsWith(".xml") }
                .sortedBy { SLIDE_NUMBER.find(it.name)?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE }
            val blocks = mutableListOf<MaterialBlock>()
            for ((i, entry) in slides.withIndex()) {
                // The shown number is the position in the sorted list, not the number in the file
                // name, and an empty slide still uses up its number.
                val number = i + 1
                val lines = zip.getInputStream(entry).use { slideLines(it) }
                if (lines.isEmpty()) continue
                blocks += MaterialBlock("$number · ${lines.first().take(100)}", heading = 1, page = number)
                val rest = lines.drop(1).joinToString("\n")
                // A slide with only one line repeats it as the body, so every slide with text
                // yields a heading-0 block, which extractStructured requires. The heading keeps
                // only the first 100 characters; the body keeps the full line.
                blocks += if (rest.isNotBlank()) MaterialBlock(rest, 0, number)
                else MaterialBlock(lines.first(), 0, number)
            }
            if (blocks.isEmpty()) error("No text found in this PowerPoint file.")
            // The page count includes slides that had no text.
            return ExtractedMaterial(blocks, slides.size)
        }
    }

    private fun slideLines(input: java.io.InputStream): List<String> {
        val reader = xmlFactory().createXMLStreamReader(input)
        val lines = mutableListOf<String>()
        var para = StringBuilder()
        try {
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> when (reader.tagOf()) {
                        "a:p" -> para = StringBuilder()
                        "a:t" -> para.append(reader.elementText)
                    }
                    XMLStreamConstants.END_ELEMENT -> if (reader.tagOf() == "a:p") {
                        val text = para.toString().trim()
                        if (text.isNotEmpty()) lines += text
                    }
                }
            }
        } finally { runCatching { reader.close() } }
        return lines
    }

    // MARK: Helpers

    /**
     * Per-type on-device size cap to avoid crashes/OOM. Returns an error message when the file is
     * over the cap for its type, or null when it fits or the type has no cap.
     */
    private fun checkSize(file: File, mime: String): String? {
        val size = file.length()
        val max = when {
            mime == "application/pdf" -> MAX_PDF_BYTES
            mime.startsWith("text/") -> MAX_TEXT_BYTES
            mime.contains("wordprocessingml") || mime.contains("presentationml") -> MAX_OFFICE_BYTES
            mime.startsWith("image/") -> MAX_IMAGE_BYTES
            else -> return null
        }
        // Integer division, e.g. 60 × 1024 × 1024 bytes → "max 60 MB".
        return if (size > max) "This file is too large to read on-device (max ${max / (1024 * 1024)} MB for this type)." else null
    }

    private companion object {
        const val MAX_PDF_BYTES = 60L * 1024 * 1024
        const val MAX_TEXT_BYTES = 10L * 1024 * 1024
        const val MAX_OFFICE_BYTES = 25L * 1024 * 1024
        const val MAX_IMAGE_BYTES = 25L * 1024 * 1024
    }
}
