package com.tordetia.app.data

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.WikiLinkParser
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A run of text with its styling.
 */
@Serializable
@Immutable
data class TextSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val colorHex: String? = null,
    val fontSizeSp: Float? = null,
    val highlightHex: String? = null,
    val fontFamily: String? = null,
)

/** Ink used on highlighted text that has no explicit color. */
private val HIGHLIGHT_INK = Color(0xFF172638)

fun List<TextSpan>.toAnnotatedString(defaultColor: Color = Color.Unspecified): AnnotatedString {
    if (isEmpty()) return AnnotatedString("")
    return buildAnnotatedString {
        forEach { s ->
            pushStyle(s.toSpanStyle(defaultColor))
            append(s.text)
            pop()
        }
    }
}

/**
 * Like [toAnnotatedString] but adds a string "wikilink" (target note title) annotation to each
 * `[[Title]]` range so the rendered text can be hit-tested for links.
 */
fun List<TextSpan>.toLinkAnnotatedString(defaultColor: Color = Color.Unspecified): AnnotatedString {
    val base = toAnnotatedString(defaultColor)
    val text = base.text
    return buildAnnotatedString {
        append(base)
        for (range in WikiLinkParser.ranges(text)) {
            // content excludes "[[" (2 chars) and "]]" (2 chars)
            val title = text.substring(range.first + 2, range.last - 1)
            // The annotation end is exclusive, so last + 1 covers the closing "]]" as well (0 to 6
            // in the example above).
            addStringAnnotation("wikilink", title, range.first, range.last + 1)
        }
    }
}

fun TextSpan.toSpanStyle(defaultColor: Color = Color.Unspecified): SpanStyle {
    // An unparsable highlight is dropped, so the text renders without a background.
    val parsedHighlight = highlightHex?.let {
        try { Color(ColorHex.parse(it)) } catch (_: Exception) { null }
    }
    // An explicit but unparsable colorHex falls back to defaultColor, not HIGHLIGHT_INK. The ink
    // is used only when colorHex is null and the highlight parses.
    return SpanStyle(
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        textDecoration = combineDecorations(underline, strikethrough),
        color = colorHex?.let { try { Color(ColorHex.parse(it)) } catch (_: Exception) { defaultColor } }
            ?: if (parsedHighlight != null) HIGHLIGHT_INK else defaultColor,
        fontSize = fontSizeSp?.sp ?: TextUnit.Unspecified,
        background = parsedHighlight ?: Color.Unspecified,
        fontFamily = DocFonts.family(fontFamily),
    )
}

/** Apply a [FormatAction] to an editor value at its selection, preserving all styling outside it. */
fun FormatAction.applyTo(annotatedString: AnnotatedString, selection: TextRange): AnnotatedString = when (this) {
    FormatAction.Bold -> annotatedString.toggleProperty(selection) { s, on ->
        s.copy(fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
    }
    FormatAction.Italic -> annotatedString.toggleProperty(selection) { s, on ->
        s.copy(fontStyle = if (on) FontStyle.Italic else FontStyle.Normal)
    }
    FormatAction.Underline -> annotatedString.toggleProperty(selection) { s, on ->
        s.copy(textDecoration = s.textDecoration.toggle(TextDecoration.Underline, on))
    }
    FormatAction.Strikethrough -> annotatedString.toggleProperty(selection) { s, on ->
        s.copy(textDecoration = s.textDecoration.toggle(TextDecoration.LineThrough, on))
    }
    is FormatAction.SetColor -> annotatedString.applyProperty(selection) { s ->
        val parsed = try {
            Color(ColorHex.parse(hex))
        } catch (_: Exception) {
            // An unparsable hex leaves the run's style as it was.
            return@applyProperty s
        }
        s.copy(color = parsed)
    }
    is FormatAction.SetFontSize -> annotatedString.applyProperty(selection) { s -> s.copy(fontSize = size.sp) }
    is FormatAction.ReplaceSelection -> {
        // Clamping keeps subSequence in bounds. The text before and after keeps its styles, and
        // the inserted text carries no style.
        val start = selection.min.coerceIn(0, annotatedString.length)
        val end = selection.max.coerceIn(0, annotatedString.length)
        buildAnnotatedString {
            append(annotatedString.subSequence(0, start))
            append(text)
            append(annotatedString.subSequence(end, annotatedString.length))
        }
    }
}

/**
 * The style of the first span covering [position] (clamped into the text). Positions no span
 * covers, and the empty string, fall back to an unstyled span.
 */
fun styleAt(annotatedString: AnnotatedString, position: Int): SpanStyle {
    // coerceAtLeast(0) keeps the clamp range valid for empty text. A position at the end reads the
    // last character's style.
    val pos = position.coerceIn(0, (annotatedString.length - 1).coerceAtLeast(0))
    if (annotatedString.isEmpty()) return SpanStyle()
    return annotatedString.spanStyles
        .firstOrNull { it.start <= pos && it.end > pos }
        ?.item
        ?: SpanStyle()
}

private fun combineDecorations(underline: Boolean, strikethrough: Boolean): TextDecoration? {
    val items = buildList {
        if (underline) add(TextDecoration.Underline)
        if (strikethrough) add(TextDecoration.LineThrough)
    }
    // Zero decorations give null and a single one is returned as is; only two or more are
    // combined.
    return when (items.size) {
        0 -> null
        1 -> items.first()
        else -> TextDecoration.combine(items)
    }
}

/** True when [this] (possibly combined) decoration contains [target]. */
private fun TextDecoration?.hasDecoration(target: TextDecoration): Boolean =
    this != null && this.contains(target)

private fun TextDecoration?.toggle(target: TextDecoration, on: Boolean): TextDecoration? {
    // Only touch [target]; preserve any other combined decoration (e.g. underline + line-through).
    val present = hasDecoration(target)
    // If the target is already in the requested state, the decoration is returned unchanged.
    if (on == present) return this
    val keepUnderline = if (target == TextDecoration.Underline) on else hasDecoration(TextDecoration.Underline)
    val keepStrike = if (target == TextDecoration.LineThrough) on else hasDecoration(TextDecoration.LineThrough)
    return combineDecorations(keepUnderline, keepStrike)
}

/**
 * Toggle a boolean style property (bold/italic/underline/strike) over [selection]. The property is
 * turned OFF only when every styled run overlapping the selection already has it; otherwise it is
 * turned ON. Runs outside the selection keep their style.
 */
private fun AnnotatedString.toggleProperty(
    selection: TextRange,
    update: (SpanStyle, Boolean) -> SpanStyle,
): AnnotatedString {
    if (selection.collapsed || text.isEmpty()) return this
    val start = selection.min.coerceIn(0, text.length)
    val end = selection.max.coerceIn(0, text.length)
    if (start >= end) return this

    val split = splitSpansAtBoundaries(start, end)
    val overlapping = split.filter { it.start < end && it.end > start }
    // If every overlapping run already has the property, toggle it off; else on.
    val allOn = overlapping.isNotEmpty() && overlapping.all { update(it.item, true) == it.item }
    val newState = !allOn
    return buildAnnotatedString {
        append(text)
        // Style the whole selected range first so unstyled parts get the property; runs added
        // after it override it where they overlap.
        addStyle(update(SpanStyle(), newState), start, end)
        split.forEach { span ->
            val inRange = span.start >= start && span.end <= end
            // After splitting, every run that overlaps the selection lies fully inside it, so this
            // test leaves runs outside the selection untouched.
            val style = if (inRange) update(span.item, newState) else span.item
            addStyle(style, span.start, span.end)
        }
    }
}

/** Apply a non-boolean property (color / font size) to exactly the selected range. */
private fun AnnotatedString.applyProperty(
    selection: TextRange,
    update: (SpanStyle) -> SpanStyle,
): AnnotatedString {
    if (selection.collapsed || text.isEmpty()) return this
    val start = selection.min.coerceIn(0, text.length)
    val end = selection.max.coerceIn(0, text.length)
    // Clamping can collapse a selection lying past the text end, and that case is a no-op.
    if (start >= end) return this

    val split = splitSpansAtBoundaries(start, end)
    return buildAnnotatedString {
        append(text)
        addStyle(update(SpanStyle()), start, end)
        split.forEach { span ->
            val style = if (span.start >= start && span.end <= end) update(span.item) else span.item
            addStyle(style, span.start, span.end)
        }
    }
}

@Suppress("DEPRECATION")
private fun AnnotatedString.splitSpansAtBoundaries(start: Int, end: Int): List<AnnotatedString.Range<SpanStyle>> {
    val result = mutableListOf<AnnotatedString.Range<SpanStyle>>()
    spanStyles.forEach { range ->
        val containsSelStart = range.start < start && range.end > start
        val containsSelEnd = range.start < end && range.end > end
        when {
            containsSelStart && containsSelEnd -> {
                result.add(range.copy(start = range.start, end = start))
                result.add(range.copy(start = start, end = end))
                result.add(range.copy(start = end, end = range.end))
            }
            containsSelStart -> {
                result.add(range.copy(start = range.start, end = start))
                result.add(range.copy(start = start, end = range.end))
            }
            containsSelEnd -> {
                result.add(range.copy(start = range.start, end = end))
                result.add(range.copy(start = end, end = range.end))
            }
            else -> result.add(range)
        }
    }
    return result
}

fun List<TextSpan>.toPlainText(): String = joinToString("") { it.text }

/**
 * Completes an open `[[` before [cursor] with [title]: replaces the text from the last `[[` up to
 * [cursor] with `[[title]]` and returns the new spans plus the cursor position after it. Returns
 * null when [cursor] is out of range, no `[[` precedes it, or the text after that `[[` already
 * contains `]]`.
 */
fun patchWikiFragment(spans: List<TextSpan>, cursor: Int, title: String): Pair<List<TextSpan>, Int>? {
    val plain = spans.toPlainText()
    if (cursor < 0 || cursor > plain.length) return null
    // This searches backward from cursor, so the nearest "[[" ending at or before the cursor wins.
    val open = plain.lastIndexOf("[[", startIndex = cursor - 2)
    if (open < 0) return null
    val partial = plain.substring(open + 2, cursor)
    if ("]]" in partial) return null

    val replacement = "[[$title]]"
    val out = mutableListOf<TextSpan>()
    var inserted = false
    var spanStart = 0
    for (span in spans) {
        val spanEnd = spanStart + span.text.length
        when {
            spanEnd <= open -> out.add(span)
            spanStart >= cursor -> out.add(span.copy(text = span.text.substring((cursor - spanStart).coerceAtLeast(0))))
            // A span lying wholly between the "[[" and the cursor is dropped, and the first such
            // span is replaced by one new TextSpan built from the replacement text alone.
            spanStart >= open && spanEnd <= cursor -> {
                if (!inserted) {
                    out.add(TextSpan(replacement))
                    inserted = true
                }
            }
            // A span that starts inside the fragment and runs past the cursor keeps only its text
            // after the cursor.
            spanStart >= open -> {
                if (!inserted) {
                    out.add(TextSpan(replacement))
                    inserted = true
                }
                out.add(span.copy(text = span.text.substring(cursor - spanStart)))
            }
            // A span that starts before the "[[" and ends inside the fragment keeps only its text
            // before the "[[".
            spanEnd <= cursor -> {
                out.add(span.copy(text = span.text.substring(0, open - spanStart)))
                if (!inserted) {
                    out.add(TextSpan(replacement))
                    inserted = true
                }
            }
            else -> {
                // A single span covers both the "[[" and the cursor, so the link is spliced into
                // it and takes that span's style.
                out.add(
                    span.copy(
                        text = span.text.substring(0, open - spanStart) +
                            replacement +
                            span.text.substring(cursor - spanStart),
                    ),
                )
                inserted = true
            }
        }
        spanStart = spanEnd
    }
    if (!inserted) out.add(TextSpan(replacement))
    // Spans emptied by trimming are dropped. For "see [[No" with cursor 8 and title "Notes", open
    // is 4 and the returned cursor is 4 + 9 = 13.
    return out.filter { it.text.isNotEmpty() } to (open + replacement.length)
}

fun AnnotatedString.toTextSpans(themeColor: Color = Color.Unspecified): List<TextSpan> {
    val content = text
    if (content.isEmpty()) return emptyList()

    // Every span edge becomes a boundary, and the set removes duplicates. For length 10 with one
    // span 2..5, the points are 0, 2, 5, 10, giving segments 0..2, 2..5 and 5..10, each uniformly
    // styled.
    val points = mutableSetOf(0, content.length)
    spanStyles.forEach {
        points.add(it.start)
        points.add(it.end)
    }
    val sorted = points.sorted()

    return sorted.windowed(2).mapNotNull { (s, e) ->
        if (s >= e) return@mapNotNull null
        val seg = content.substring(s, e)
        if (seg.isEmpty()) return@mapNotNull null

        // Reduce in span order. Weight, style, decoration, font family and background inherit
        // from an earlier span when the later one leaves them unset; color and size always come
        // from the later span.
        val styles = spanStyles.filter { it.start < e && it.end > s }.map { it.item }
        // This is null when no span covers the segment, and the TextSpan then gets all flags false
        // and no colors.
        val merged = styles.reduceOrNull { acc, st ->
            SpanStyle(
                fontWeight = st.fontWeight ?: acc.fontWeight,
                fontStyle = st.fontStyle ?: acc.fontStyle,
                textDecoration = st.textDecoration ?: acc.textDecoration,
                color = st.color,
                fontSize = st.fontSize,
                fontFamily = st.fontFamily ?: acc.fontFamily,
                background = if (st.background != Color.Unspecified) st.background else acc.background,
            )
        }

        // Colors are written as 8-digit ARGB hex, and Locale.ROOT keeps that formatting
        // independent of the device locale.
        TextSpan(
            text = seg,
            bold = merged?.fontWeight == FontWeight.Bold,
            italic = merged?.fontStyle == FontStyle.Italic,
            underline = merged?.textDecoration?.contains(TextDecoration.Underline) == true,
            strikethrough = merged?.textDecoration?.contains(TextDecoration.LineThrough) == true,
            colorHex = merged?.color?.takeIf {
                // A nearly transparent color, or one equal to themeColor, is not stored, so the
                // theme color never becomes an explicit colorHex.
                !it.isUnspecified && !it.alpha.let { a -> a < 0.01f } && it != themeColor
            }?.let { String.format(Locale.ROOT, "#%08X", it.toArgb()) },
            fontSizeSp = merged?.fontSize?.value?.takeIf { !it.isNaN() },
            highlightHex = merged?.background
                ?.takeIf { !it.isUnspecified && it.alpha > 0.01f }
                ?.let { String.format(Locale.ROOT, "#%08X", it.toArgb()) },
            fontFamily = DocFonts.nameOf(merged?.fontFamily),
        )
    }
}
