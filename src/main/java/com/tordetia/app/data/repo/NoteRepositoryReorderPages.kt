package com.tordetia.app.data.repo

/** Persist a custom order (ids in the desired order). */
public suspend fun NoteRepository.reorderPages(pageIds: List<String>) {
		// Index 0 comes first, and an id listed twice keeps its last index.
		pageIds.forEachIndexed { index, id -> db.pageDao().setPosition(id, index) }
	}
