package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page
import kotlinx.coroutines.flow.FlowCollector

/** Ranks the pages against the query and keeps at most 100 of them. */
public class NoteRepositorySearchMap2(
	private val collector: FlowCollector<List<Page>>,
	private val repository: NoteRepository,
	private val query: String,
) : FlowCollector<List<Page>> {
	override suspend fun emit(value: List<Page>) {
		// The cut comes after scoreSearch, so the 100 kept follow its output order, not row order.
		collector.emit(repository.scoreSearch(value, query).take(100))
	}
}
