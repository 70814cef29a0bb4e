package com.tordetia.app.export

import java.io.Closeable
import java.io.File
import org.apache.fontbox.ttf.TTFParser
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.io.RandomAccessReadBufferedFile
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font

/** PDType0Font placements plus an independent cmap for each file, so any
 * char's source sub-font can be cheaply identified before mixing into a run. */
class PdfFonts(
    private val doc: PDDocument,
    private val geist: Map<String, FontSource>,
    private val families: Map<String, Map<FontStyle, FontSource>>,
    private val fallbacks: List<Map<FontStyle, FontSource>>,
) : Closeable {

    /** A loaded font: what text routes through, and the file's own cmap. */
    class Face(val pdf: PDFont, private val ttf: TrueTypeFont) {
        /**
         * The lookup can throw on fonts without a Unicode cmap; null then makes has() always
         * false.
         */
        private val cmap =
            runCatching { ttf.unicodeCmapLookup }.getOrNull()

        /** True when this font file draws [codePoint] — real glyph, not .notdef. */
        fun has(codePoint: Int) = (cmap?.getGlyphId(codePoint) ?: 0) > 0
        internal fun close() = runCatching { ttf.close() }
    }

    /**
     * Failed loads are cached as null too, so each source is parsed and embedded at most once per
     * document and a broken file is never retried.
     */
    private val loaded = HashMap<FontSource, Face?>()

    /** Geist Medium. */
    fun medium(): Face? = load(geist[MEDIUM])

    /** The font chain for a family at a style, most-specific first: the
     * family's own face (real italic/bold when it has one), Geist, then
     * platform fallbacks for cross-script glyphs. Absent tiers skipped. */
    fun chain(family: String?, style: FontStyle): List<Face> {
        // Keys are lowercase, matching systemFamilies(); a missing style uses the family's regular
        // file, not a synthesized one.
        val own = family?.lowercase()?.let { families[it] }?.let { faces ->
            load(faces[style]) ?: load(faces[FontStyle.REGULAR])
        }
        // Geist is keyed by style name strings, which lets MEDIUM sit beside the style names; a
        // missing style falls back to "REGULAR".
        val geistFace = load(geist[style.name]) ?: load(geist["REGULAR"])
        // Fallback order is kept; a set with neither the style nor regular adds nothing.
        val backups = fallbacks.mapNotNull { faces ->
            load(faces[style]) ?: load(faces[FontStyle.REGULAR])
        }
        return buildList {
            own?.let(::add)
            geistFace?.let(::add)
            addAll(backups)
        }
    }

    /** A chain whose first tier is an exact, already-loaded [first]. */
    fun chainFrom(first: Face?, style: FontStyle = FontStyle.REGULAR): List<Face> =
        listOfNotNull(first) + chain(null, style)

    /** [text] split into runs, each drawable by one face, first-fit. Chars no
     * face covers are dropped. */
    fun runs(text: String, chain: List<Face>): List<Pair<String, Face>> {
        // With no faces nothing is drawable, so every character would be dropped anyway.
        if (chain.isEmpty()) return emptyList()
        val runs = ArrayList<Pair<String, Face>>()
        val sb = StringBuilder()
        var current: Face? = null
        var i = 0
        while (i < text.length) {
            var cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // A tab would be dropped as an ISO control, so it is turned into a space before
            // lookup.
            if (cp == '\t'.code) cp = ' '.code
            // Controls, the emoji variation selector and the zero-width
            // joiner draw as nothing; never switch faces for them.
            if (Character.isISOControl(cp) || cp == 0xFE0F || cp == 0x200D) continue
            // Uncovered characters are skipped without ending the current run, so neighbours on
            // either side can still join one run.
            val face = chain.firstOrNull { it.has(cp) } ?: continue
            // Identity comparison works because load() returns the same cached Face for a source,
            // so equal fonts are the same object.
            if (face !== current) {
                // current is non-null here: sb only gains text after current has been set.
                if (sb.isNotEmpty()) runs += sb.toString() to current!!
                sb.clear()
                current = face
            }
            sb.appendCodePoint(cp)
        }
        if (sb.isNotEmpty() && current != null) runs += sb.toString() to current
        return runs
    }

    /** Width of [text] for [chain] at [size] points — runs measured
     * in their own fonts. */
    fun width(text: String, chain: List<Face>, size: Float): Float =
        runs(text, chain).sumOf { (run, face) ->
            runCatching { face.pdf.getStringWidth(run) }.getOrDefault(0f).toDouble()
        }.toFloat() / 1000f * size

    /** Releases the open files the embedded streams are read from. */
    override fun close() {
        // Cleared afterwards, so a later load parses the file again rather than returning a closed
        // face.
        loaded.values.filterNotNull().forEach { it.close() }
        loaded.clear()
    }

    private fun load(source: FontSource?): Face? {
        if (source == null) return null
        return loaded.getOrPut(source) {
            runCatching {
                val ttf = when (source) {
                    is FontSource.Bytes -> TTFParser().parse(RandomAccessReadBuffer(source.bytes))
                    is FontSource.OnDisk -> TTFParser().parse(RandomAccessReadBufferedFile(source.file))
                }
                // Subset embedding keeps reading from ttf when the document is saved, so close()
                // belongs after the save.
                Face(
                    runCatching { PDType0Font.load(doc, ttf, /* embedSubset = */ true) }
                        .onFailure { runCatching { ttf.close() } }
                        .getOrThrow(),
                    ttf,
                )
            }.getOrNull()
        }
    }

    companion object {
        const val MEDIUM = "MEDIUM"

        private fun fontsDir(): File? =
            (System.getenv("WINDIR")?.let { File(it, "Fonts") } ?: File("C:\\Windows\\Fonts"))
                .takeIf { it.isDirectory }

        /** Maps one family's regular/bold/italic/boldItalic font files that
         * exist on the machine; empty when the regular file is missing. */
        private fun styleMap(
            dir: File?, regular: String?, bold: String?, italic: String?, boldItalic: String?,
        ): Map<FontStyle, FontSource> {
            dir ?: return emptyMap()
            val src = fun(name: String?) = name?.let { File(dir, it) }?.takeIf { it.isFile }?.let(FontSource::OnDisk)
            // Without a regular file the family is left out entirely, even if other styles exist.
            val reg = src(regular) ?: return emptyMap()
            return buildMap {
                put(FontStyle.REGULAR, reg)
                src(bold)?.let { put(FontStyle.BOLD, it) }
                src(italic)?.let { put(FontStyle.ITALIC, it) }
                src(boldItalic)?.let { put(FontStyle.BOLD_ITALIC, it) }
            }
        }

        /** The Windows font families keyed by lowercase family name, found
         * at their standard file names; families whose regular file is
         * missing contribute nothing. Hosts without a Windows fonts
         * directory get an empty map. */
        fun systemFamilies(): Map<String, Map<FontStyle, FontSource>> {
            val dir = fontsDir() ?: return emptyMap()
            val table = listOf(
                "arial" to arrayOf("arial.ttf", "arialbd.ttf", "ariali.ttf", "arialbi.ttf"),
                "calibri" to arrayOf("calibri.ttf", "calibrib.ttf", "calibrii.ttf", "calibriz.ttf"),
                "verdana" to arrayOf("verdana.ttf", "verdanab.ttf", "verdanai.ttf", "verdanaz.ttf"),
                "segoe ui" to arrayOf("segoeui.ttf", "segoeuib.ttf", "segoeuii.ttf", "segoeuiz.ttf"),
                "georgia" to arrayOf("georgia.ttf", "georgiab.ttf", "georgiai.ttf", "georgiaz.ttf"),
                "times new roman" to arrayOf("times.ttf", "timesbd.ttf", "timesi.ttf", "timesbi.ttf"),
                "garamond" to arrayOf("GARA.TTF", "GARABD.TTF", "GARAIT.TTF", null),
                "palatino" to arrayOf("pala.ttf", "palab.ttf", "palai.ttf", "palabi.ttf"),
                "consolas" to arrayOf("consola.ttf", "consolab.ttf", "consolai.ttf", "consolaz.ttf"),
                "courier new" to arrayOf("cour.ttf", "courbd.ttf", "couri.ttf", "courbi.ttf"),
                "comic sans ms" to arrayOf("comic.ttf", "comicbd.ttf", "comici.ttf", "comicz.ttf"),
                "segoe print" to arrayOf("segoepr.ttf", "segoeprb.ttf", null, null),
                "ink free" to arrayOf("Inkfree.ttf", null, null, null),
            )
            // A null file name means that style has no file, e.g. garamond has no bold italic.
            return table.mapNotNull { (name, files) ->
                styleMap(dir, files[0], files[1], files[2], files[3])
                    .takeIf { it.isNotEmpty() }?.let { name to it }
            }.toMap()
        }

        /** Backup font sets in priority order: Windows system fonts, then
         * single-file fallbacks at fixed macOS/Linux paths; missing ones
         * are left out. */
        fun systemFallbacks(): List<Map<FontStyle, FontSource>> {
            val dir = fontsDir()
            val windows = listOf(
                styleMap(dir, "segoeui.ttf", "segoeuib.ttf", "segoeuii.ttf", "segoeuiz.ttf"),
                styleMap(dir, "arial.ttf", "arialbd.ttf", "ariali.ttf", "arialbi.ttf"),
                styleMap(dir, "seguisym.ttf", null, null, null),
                styleMap(dir, "seguiemj.ttf", null, null, null),
            )
            val elsewhere = listOf(
                "/System/Library/Fonts/Supplemental/Arial Unicode.ttf",
                "/Library/Fonts/Arial Unicode.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/TTF/DejaVuSans.ttf",
            ).map(::File).filter { it.isFile }.map { mapOf(FontStyle.REGULAR to FontSource.OnDisk(it)) }
            // On hosts without a fonts directory every Windows entry is empty and is dropped here.
            return (windows + elsewhere).filter { it.isNotEmpty() }
        }
    }
}
