package com.tordetia.app.data.repo

import kotlinx.coroutines.flow.FlowCollector

/** Turns the raw tag rows into one sorted list of distinct normalized tags. */
public class NoteRepositoryObserveAllTagsMap2(
	private val collector: FlowCollector<List<String>>,
	private val repository: NoteRepository,
) : FlowCollector<List<String>> {
	/**
	 * Pages can hold several tags, so flattening before distinct() drops duplicates across rows,
	 * and sorting fixes the emitted order.
	 */
	override suspend fun emit(value: List<String>) {
		collector.emit(value.flatMap { repository.normalizeTags(it) }.distinct().sorted())
	}
}
