package com.tordetia.app.ui.shell

import com.tordetia.app.data.db.Page
import kotlinx.coroutines.flow.FlowCollector

/**
 * Whitespace-only titles also count as blank; the page crumb is appended without a route.
 */
class CrumbsPageTitleCollector<T>(private val downstream: FlowCollector<List<Crumb>>, private val page: Page) : FlowCollector<T> { override suspend fun emit(value: T) { val trail = value as List<Crumb>; val s = if (page.title.isBlank()) "Untitled page" else page.title; downstream.emit(trail + Crumb(s, null)) } }
