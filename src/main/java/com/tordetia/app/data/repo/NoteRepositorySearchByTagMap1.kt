package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class NoteRepositorySearchByTagMap1(
	private val flow: Flow<List<Page>>,
	private val repository: NoteRepository,
	private val tag: String,
) : Flow<List<Page>> {
	/**
	 * Every collect call collects the upstream again, filtering each emitted list by the same tag.
	 */
	override suspend fun collect(collector: FlowCollector<List<Page>>) {
		flow.collect(NoteRepositorySearchByTagMap2(collector, repository, tag))
	}
}
