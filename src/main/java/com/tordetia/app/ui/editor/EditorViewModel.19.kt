package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tordetia.app.TordetiaApp
import com.tordetia.app.ink.HandwritingRecognizer
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.ink.InkWord
import com.tordetia.app.ink.InkWords
import java.util.concurrent.CancellationException

class EditorViewModel(
    private val app: TordetiaApp,
    private val pageId: String,
) : ViewModel() {

    /** Strokes at or past this index belong to the current batch; earlier ones are preserved. */
    var inkPreservedCount = 0
        private set

    /** True while strokes past the preserved marker form an active batch. */
    private var inkBatchActive = true

    private val inkStrokes = mutableStateListOf<InkStroke>()

    /** Ink bounds changed since they were last measured. */
    var inkBoundsDirty = false

    /** Strokes whose handwriting couldn't be recognized. */
    private val unreadableInk = mutableStateListOf<List<InkStroke>>()

    val recognizer = HandwritingRecognizer()

    /**
     * Recognizes a batch of strokes and inserts the readable text, clearing the strokes it came from.
     * Returns whether any text was inserted.
     */
    private suspend fun processInk(batch: List<InkStroke>): Boolean {
        try {
            if (!recognizer.isLanguageSupported()) {
                setInkStatus("Handwriting isn't supported on this device.")
                return false
            }
            if (!recognizer.isModelDownloaded()) {
                setInkStatus("Downloading handwriting model\u2026")
                recognizer.downloadModel()
            }
            setInkStatus(null)

            // Try the whole batch first; use it as-is when every token is intelligible.
            val whole = runCatching { recognizer.recognize(batch).trim() }
            val wholeText = whole.getOrNull()
            if (!wholeText.isNullOrEmpty() && wholeText.split(Regex("\\s+")).all { InkWords.isIntelligible(it) }) {
                insertInkText(wholeText)
                clearExactStrokes(batch)
                return true
            }

            // Otherwise recognize word by word.
            val words = InkWords.cluster(batch)
            // Line indexes start at 0; an empty cluster list still counts as one line.
            val lineCount = (words.maxOfOrNull { it.line } ?: 0) + 1
            // Insertion order keeps the text in cluster order.
            val readable = LinkedHashMap<InkWord, String>()
            val unreadable = mutableListOf<InkWord>()
            // With at most one cluster, recognizing it again would repeat the whole-batch call, so
            // the earlier result is reused, keeping only its readable tokens.
            if (words.size <= 1) {
                val text = wholeText?.let { InkWords.readableTokens(it).joinToString(" ") } ?: ""
                val only = words.firstOrNull()
                if (text.isNotEmpty() && only != null) {
                    readable[only] = text
                } else {
                    unreadable.addAll(words)
                }
            } else {
                for (word in words) {
                    val text = runCatching { recognizer.recognize(word.strokes).trim() }.getOrNull()
                        ?.let { InkWords.readableTokens(it).joinToString(" ") } ?: ""
                    if (text.isNotEmpty()) {
                        readable[word] = text
                    } else {
                        unreadable.add(word)
                    }
                }
            }

            unreadableInk.clear()
            if (readable.isEmpty()) {
                if (whole.isFailure) {
                    setInkStatus(whole.exceptionOrNull()?.message ?: "Handwriting failed. Try again.")
                } else {
                    // The whole batch is kept, so strokes outside any cluster are not lost.
                    unreadableInk.add(batch)
                    setInkStatus(InkWords.unreadableMessage(words, words.size, lineCount))
                }
                return false
            }

            // Words on a new line start a new text line; words on the same line are space-separated.
            val text = buildString {
                var line = -1
                for ((word, t) in readable) {
                    if (isNotEmpty()) append(if (word.line != line) "\n" else " ")
                    line = word.line
                    append(t)
                }
            }
            insertInkText(text)
            clearExactStrokes(readable.keys.flatMap { it.strokes })
            if (unreadable.isNotEmpty()) {
                unreadable.forEach { unreadableInk.add(it.strokes) }
                setInkStatus(InkWords.unreadableMessage(unreadable, words.size, lineCount))
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setInkStatus(e.message ?: "Handwriting failed. Try again.")
            return false
        }
    }

    /** Removes exactly these strokes, keeping the preserved marker aligned with the remaining list. */
    private fun clearExactStrokes(strokes: List<InkStroke>) {
        if (strokes.isEmpty()) return
        val doomed = strokes.toSet()
        // Counted before removal so the marker drops by the removed strokes below it, e.g. marker
        // 5, removing strokes at indexes 1 and 6 gives 4.
        val belowMarker = inkStrokes.take(inkPreservedCount).count { it in doomed }
        // Iterates over a copy because removing from the live state list while iterating it would
        // fail.
        inkStrokes.toList().forEach {
            if (it in doomed) inkStrokes.remove(it)
        }
        inkPreservedCount = (inkPreservedCount - belowMarker).coerceAtLeast(0)
        inkBoundsDirty = true
        // Nothing left past the marker means the batch has ended.
        if (inkStrokes.size <= inkPreservedCount) inkBatchActive = false
    }

    companion object {
        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = EditorViewModel(app, pageId) as T
            }
    }
}
