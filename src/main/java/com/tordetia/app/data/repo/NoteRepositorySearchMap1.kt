package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class NoteRepositorySearchMap1(
	private val flow: Flow<List<Page>>,
	private val repository: NoteRepository,
	private val query: String,
) : Flow<List<Page>> {
	/**
	 * Every collect call collects the upstream again, ranking each emitted list against the same
	 * query.
	 */
	override suspend fun collect(collector: FlowCollector<List<Page>>) {
		flow.collect(NoteRepositorySearchMap2(collector, repository, query))
	}
}
