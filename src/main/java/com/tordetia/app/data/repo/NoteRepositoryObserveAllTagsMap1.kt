package com.tordetia.app.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class NoteRepositoryObserveAllTagsMap1(
	private val flow: Flow<List<String>>,
	private val repository: NoteRepository,
) : Flow<List<String>> {
	/**
	 * Every collect call collects the upstream again through a new tag-mapping collector.
	 */
	override suspend fun collect(collector: FlowCollector<List<String>>) {
		flow.collect(NoteRepositoryObserveAllTagsMap2(collector, repository))
	}
}
