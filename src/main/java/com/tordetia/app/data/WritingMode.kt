package com.tordetia.app.data

/**
 * The page writing mode. Two independent components compose into four modes:
 *
 *  - [handwriting]: whether the page is written on with a pen rather than typed.
 *  - [ai]: whether the autopilot is on.
 */
enum class WritingMode(val handwriting: Boolean, val ai: Boolean) {
  /** Pen, no autopilot. */
  HANDWRITE_RAW(true, false),
  /** Pen + autopilot. */
  HANDWRITE_AI(true, true),
  /** Typing, no autopilot. */
  TYPE_RAW(false, false),
  /** Typing + autopilot. */
  TYPE_AI(false, true);

  /** The same mode with the writing component set to [on]. */
  fun withHandwriting(on: Boolean): WritingMode = of(on, ai)

  /** The same mode with the autopilot component set to [on]. */
  fun withAi(on: Boolean): WritingMode = of(handwriting, on)

  companion object {
    fun of(handwriting: Boolean, ai: Boolean): WritingMode = when {
      handwriting && ai -> HANDWRITE_AI
      handwriting -> HANDWRITE_RAW
      ai -> TYPE_AI
      else -> TYPE_RAW
    }

    // Trims whitespace but matches the enum name case-sensitively; blank or unknown input gives
    // null.
    fun fromStorage(raw: String): WritingMode? =
      entries.firstOrNull { it.name == raw.trim() }

    /**
     * Resolve the effective mode for a page.
     *  - [stored] is the page's persisted mode; when missing or unknown, the mode falls back
     *    to [forNewPage] with [lastUsed] and [autoElevate];
     *  - [penAvailable]: when false and the page has no ink ([hasInk]), a handwriting mode
     *    is flattened to its typing analogue;
     *  - [transcriptionSupported]: when false, any remaining handwriting mode resolves to
     *    [HANDWRITE_RAW].
     */
    fun resolve(
      stored: String,
      lastUsed: String,
      autoElevate: Boolean,
      transcriptionSupported: Boolean = true,
      penAvailable: Boolean = true,
      hasInk: Boolean = false,
    ): WritingMode {
      // A missing or unknown stored mode always starts as typing.
      val mode = fromStorage(stored)
        ?: forNewPage(write = false, lastUsed = lastUsed, autoElevate = autoElevate)
      // A page with ink stays in handwriting even without a pen. Flattening keeps the autopilot,
      // so HANDWRITE_AI becomes TYPE_AI.
      val playable = if (mode.handwriting && !penAvailable && !hasInk)
        mode.withHandwriting(false)
      else mode
      // Runs after the pen check, so it only sees modes that kept handwriting. This drops the
      // autopilot too, so HANDWRITE_AI becomes HANDWRITE_RAW.
      return if (playable.handwriting && !transcriptionSupported) HANDWRITE_RAW else playable
    }

    /**
     * Resolve the mode a new page starts in. The writing component comes from [write];
     * only the autopilot component is inherited from [lastUsed], defaulting to
     * [autoElevate] when [lastUsed] is not a known mode.
     */
    fun forNewPage(write: Boolean, lastUsed: String, autoElevate: Boolean): WritingMode {
      val last = fromStorage(lastUsed)
      // The writing component of lastUsed is ignored: forNewPage(true, "TYPE_AI", false) gives
      // HANDWRITE_AI.
      return of(write, last?.ai ?: autoElevate)
    }
  }
}
