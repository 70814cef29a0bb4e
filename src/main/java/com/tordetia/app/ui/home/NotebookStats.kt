/*
 * Holds a notebook's section and page counts, plus an optional last-edited time.
 */
package com.tordetia.app.ui.home

data class NotebookStats(val sections: Int, val pages: Int, val lastEdited: Long?)
