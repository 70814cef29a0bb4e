package com.tordetia.app.ui.shell

import com.tordetia.app.data.db.Page
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each upstream value must be a crumb list; every emission gets the page crumb appended.
 */
class CrumbsPageFlow(private val upstream: Flow<Any?>, private val page: Page) : Flow<List<Crumb>> { override suspend fun collect(collector: FlowCollector<List<Crumb>>) { upstream.collect(CrumbsPageTitleCollector(collector, page)) } }
