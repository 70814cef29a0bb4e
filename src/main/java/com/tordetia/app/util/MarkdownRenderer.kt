/*
 * Turns plain text using a small subset of Markdown into a Compose AnnotatedString, one line at a
 * time. Each line is classified by block patterns in appendLineStyled, which writes a styled
 * prefix and hands the rest to appendInlineStyled. That method splits the text on inline tokens,
 * and resolveToken maps each token to its visible text and style. Each [[title]] token is recorded
 * with its character range in the final text. renderForPreview returns those ranges with the text,
 * while render returns only the text.
 */
package com.tordetia.app.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.tordetia.app.ui.theme.OnSurfaceVariantLight
import com.tordetia.app.ui.theme.SuccessLight

/** Lightweight line-based Markdown renderer. */
object MarkdownRenderer {

    /**
     * The ranges in wikiLinks are offsets into text.
     */
    data class RenderedMarkdown(
        val text: AnnotatedString,
        val wikiLinks: List<RenderedWikiLink>
    )

    /**
     * range is inclusive and covers the shown "[title]", including both single brackets; title is
     * the trimmed inner text.
     */
    data class RenderedWikiLink(
        val range: IntRange,
        val title: String
    )

    /**
     * The backreference requires one repeated character, so "---" or " ***" match but "-*-" does
     * not.
     */
    private val hr = Regex("^\\s*([-*_])\\1{2,}\\s*$")
    private val heading = Regex("^(#{1,6})\\s+(.*)$")
    private val quote = Regex("^>\\s?(.*)$")
    private val checklist = Regex("^\\s*[-*+]\\s+\\[([ xX])\\]\\s+(.*)$")
    private val unordered = Regex("^\\s*[-*+]\\s+(.*)$")
    private val ordered = Regex("^\\s*(\\d+)[.)]\\s+(.*)$")
    /**
     * Links cannot contain ')' in the URL, and wiki titles cannot contain brackets or newlines;
     * tokens never nest, so "**a *b***" is not styled twice.
     */
    private val inlineTokens = Regex(
        "(\\*\\*[^*]+\\*\\*|\\*[^*]+\\*|~~[^~]+~~|`[^`]+`|" +
            "\\[[^\\[\\]\\n]+\\]\\([^)]+\\)|\\[\\[[^\\[\\]\\n]+\\]\\])"
    )

    fun render(
        text: String,
        base: SpanStyle,
        accent: Color,
        muted: Color = OnSurfaceVariantLight,
        checked: Color = SuccessLight
    ): AnnotatedString = renderForPreview(text, base, accent, muted, checked).text

    fun renderForPreview(
        text: String,
        base: SpanStyle,
        accent: Color,
        muted: Color = OnSurfaceVariantLight,
        checked: Color = SuccessLight
    ): RenderedMarkdown {
        // Empty input yields an empty string with no spans and no links.
        if (text.isEmpty()) return RenderedMarkdown(AnnotatedString.Builder().toAnnotatedString(), emptyList())
        val wikiLinks = mutableListOf<RenderedWikiLink>()
        val out = AnnotatedString.Builder()
        // A newline goes between lines but not after the last, so "a\n" splits into ["a", ""] and
        // still renders as "a\n".
        text.split("\n").forEachIndexed { index, line ->
            appendLineStyled(out, line, base, accent, muted, checked, wikiLinks)
            if (index < text.split("\n").lastIndex) out.append("\n")
        }
        val rendered = out.toAnnotatedString()
        // Base is applied as an outer span over the whole text and the fragment spans are copied
        // on top at the same offsets; the text is unchanged, so the wiki link ranges stay valid.
        val combined = AnnotatedString.Builder().apply {
            pushStyle(base)
            append(rendered.text)
            rendered.spanStyles.forEach { span -> addStyle(span.item, span.start, span.end) }
            pop()
        }.toAnnotatedString()
        return RenderedMarkdown(combined, wikiLinks)
    }

    private fun appendLineStyled(
        builder: AnnotatedString.Builder,
        line: String,
        base: SpanStyle,
        accent: Color,
        muted: Color,
        checked: Color,
        wikiLinks: MutableList<RenderedWikiLink>
    ) {
        val sp = base.fontSize.value.sp
        // All patterns are matched up front, and the first true branch below wins; checklist comes
        // before unordered, so "- [ ] a" renders as a checkbox and not a bullet.
        val headingMatch = heading.matchEntire(line)
        val quoteMatch = quote.matchEntire(line)
        val checklistMatch = checklist.matchEntire(line)
        val unorderedMatch = unordered.matchEntire(line)
        val orderedMatch = ordered.matchEntire(line)
        when {
            hr.matches(line) ->
                builder.appendStyled(
                    "────────────────────",
                    base.copy(color = muted, fontSize = sp)
                )
            headingMatch != null -> {
                val level = headingMatch.groupValues[1].length
                // With a 16sp base, "## x" has level 2 and renders at 16 × 1.35 = 21.6sp; levels 4
                // to 6 share 1.05.
                val scale = when (level) { 1 -> 1.6f; 2 -> 1.35f; 3 -> 1.2f; else -> 1.05f }
                builder.appendInlineStyled(
                    headingMatch.groupValues[2],
                    base.copy(fontWeight = FontWeight.Bold, fontSize = (sp.value * scale).sp),
                    accent,
                    muted,
                    wikiLinks
                )
            }
            quoteMatch != null -> {
                builder.appendStyled("▍ ", base.copy(color = muted))
                // Inline tokens in a quote are derived from the muted italic style, so bold text
                // inside a quote stays muted.
                builder.appendInlineStyled(quoteMatch.groupValues[1], base.copy(color = muted, fontStyle = FontStyle.Italic), accent, muted, wikiLinks)
            }
            checklistMatch != null -> {
                // Both "x" and "X" count as done; a space means open.
                val done = checklistMatch.groupValues[1].equals("x", true)
                builder.appendStyled(if (done) "☑ " else "☐ ", base.copy(color = checked, fontWeight = FontWeight.Bold))
                builder.appendInlineStyled(checklistMatch.groupValues[2], base, accent, muted, wikiLinks)
            }
            unorderedMatch != null -> {
                builder.appendStyled("•  ", base.copy(fontWeight = FontWeight.Bold))
                builder.appendInlineStyled(unorderedMatch.groupValues[1], base, accent, muted, wikiLinks)
            }
            orderedMatch != null -> {
                // The original number is kept and ")" becomes ".", so "3) a" renders as "3.  a".
                builder.appendStyled("${orderedMatch.groupValues[1]}.  ", base.copy(fontWeight = FontWeight.Bold))
                builder.appendInlineStyled(orderedMatch.groupValues[2], base, accent, muted, wikiLinks)
            }
            else -> builder.appendInlineStyled(line, base, accent, muted, wikiLinks)
        }
    }

    private fun AnnotatedString.Builder.appendInlineStyled(
        line: String,
        style: SpanStyle,
        accent: Color,
        muted: Color,
        wikiLinks: MutableList<RenderedWikiLink>
    ) {
        // cursor is the first index in line not yet emitted; gaps between tokens are appended in
        // the plain style.
        var cursor = 0
        inlineTokens.findAll(line).forEach { match ->
            if (match.range.first > cursor) appendStyled(line.substring(cursor, match.range.first), style)
            val token = match.value
            if (token.startsWith("[[") && token.endsWith("]]")) {
                val title = token.substring(2, token.length - 2).trim()
                val (visible, tokenStyle) = resolveToken(token, style, accent, muted)
                // start and end are builder offsets, which include earlier lines, so the ranges
                // are absolute; "[[ ]]" is shown as "[ ]" but is not recorded, because its title
                // is blank.
                val start = length
                appendStyled(visible, tokenStyle)
                val end = length - 1
                if (title.isNotBlank() && start <= end) wikiLinks += RenderedWikiLink(start..end, title)
            } else {
                val (visible, tokenStyle) = resolveToken(token, style, accent, muted)
                appendStyled(visible, tokenStyle)
            }
            // range.last is inclusive, hence the +1.
            cursor = match.range.last + 1
        }
        if (cursor < line.length) appendStyled(line.substring(cursor), style)
    }

    /**
     * Examples: "`code`" becomes "code" in monospace on a translucent gray background;
     * "[site](url)" becomes underlined "site" with the URL dropped; "[[t]]" becomes "[t]" in
     * medium weight.
     */
    private fun resolveToken(token: String, style: SpanStyle, accent: Color, muted: Color): Pair<String, SpanStyle> = when {
        token.length >= 4 && token.startsWith("**") && token.endsWith("**") ->
            token.drop(2).dropLast(2) to style.copy(fontWeight = FontWeight.Bold)
        token.length >= 2 && token.startsWith("*") && token.endsWith("*") ->
            token.drop(1).dropLast(1) to style.copy(fontStyle = FontStyle.Italic)
        token.length >= 4 && token.startsWith("~~") && token.endsWith("~~") ->
            token.drop(2).dropLast(2) to style.copy(color = muted, textDecoration = TextDecoration.LineThrough)
        token.length >= 2 && token.startsWith("`") && token.endsWith("`") ->
            token.drop(1).dropLast(1) to style.copy(fontFamily = FontFamily.Monospace, background = Color(0x14747474))
        token.contains("](") && token.endsWith(")") ->
            token.substringBefore("](").removePrefix("[") to style.copy(color = accent, textDecoration = TextDecoration.Underline)
        token.startsWith("[[") && token.endsWith("]]") ->
            "[${token.substring(2, token.length - 2)}]" to style.copy(color = accent, fontWeight = FontWeight.Medium)
        else -> token to style
    }

    /**
     * Empty text is skipped so no zero-length span is pushed; pop(r) in finally restores the style
     * stack even if append throws.
     */
    private fun AnnotatedString.Builder.appendStyled(text: String, style: SpanStyle) {
        if (text.isEmpty()) return
        val r = pushStyle(style); try { append(text) } finally { pop(r) }
    }
}
