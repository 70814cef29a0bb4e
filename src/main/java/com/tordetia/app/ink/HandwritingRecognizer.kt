/*
 * Wraps WindowsInkBridge as a closable recognizer for one language tag. Support holds only while
 * the recognizer is open and the bridge is available. downloadModel merely throws when
 * unsupported. recognize rejects closed use and empty input, then rethrows any bridge failure.
 */
package com.tordetia.app.ink

/**
 * Handwriting recognition backed by the Windows ink bridge.
 */
class HandwritingRecognizer(private val languageTag: String = "en-US") {

  /**
   * Volatile, so a close() on one thread is seen by calls on another.
   */
  @Volatile
  private var closed = false

  val isLanguageSupported: Boolean
    get() = !closed && WindowsInkBridge.isAvailable

  suspend fun isModelDownloaded(): Boolean = isLanguageSupported

  suspend fun downloadModel() {
    if (!isLanguageSupported) throw IllegalStateException(UNAVAILABLE)
  }

  suspend fun recognize(strokes: List<InkStroke>): String {
    if (closed) throw IllegalStateException("Recognizer has been closed.")
    if (strokes.isEmpty()) throw IllegalStateException("Write something on the canvas first.")
    return WindowsInkBridge.recognize(strokes, languageTag).getOrThrow()
  }

  fun close() {
    closed = true
  }

  companion object {
    const val UNAVAILABLE = "Handwriting recognition isn't available on this device."
  }
}
