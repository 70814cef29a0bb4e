package com.tordetia.app.ui.editor

import kotlin.collections.Grouping

class StudyEditIsRewordingGrouping2(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Identity key, so each group holds equal strings, e.g. for eachCount.
     */
    override fun keyOf(element: String): String = element
}
