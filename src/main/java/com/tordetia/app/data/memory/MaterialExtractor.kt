package com.tordetia.app.data.memory

/**
 * Matches spaces or tabs that end a line, together with the newline.
 */
private val BLANK_LINE_RUN = Regex("[ \t]+\n")

/** Captures the slide number from a slide entry's file name. */
private val SLIDE_NUMBER = Regex("slide(\\d+)\\.xml$")
