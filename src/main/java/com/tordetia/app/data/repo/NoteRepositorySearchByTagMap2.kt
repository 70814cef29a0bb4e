package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the pages whose normalized tags contain the wanted tag, at most 100. */
public class NoteRepositorySearchByTagMap2(
	private val collector: FlowCollector<List<Page>>,
	private val repository: NoteRepository,
	private val tag: String,
) : FlowCollector<List<Page>> {
	override suspend fun emit(value: List<Page>) {
		// Normalized like the page tags, so both sides compare in one form.
		val t = repository.normalizeTag(tag)
		// Newest updatedAt comes first and createdAt breaks ties, then only the first 100 are
		// kept.
		collector.emit(
			value
				.filter { page -> repository.normalizeTags(page.tags).contains(t) }
				.sortedWith(compareByDescending<Page> { it.updatedAt }.thenByDescending { it.createdAt })
				.take(100)
		)
	}
}
