package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page

public class NoteRepositoryScoreSearchThenByDescending1(
	private val thenByDescending: Comparator<Pair<Triple<Double, Long, String>, Page>>,
) : Comparator<Pair<Triple<Double, Long, String>, Page>> {
	override fun compare(a: Pair<Triple<Double, Long, String>, Page>, b: Pair<Triple<Double, Long, String>, Page>): Int {
		val res = thenByDescending.compare(a, b)
		// Used only when the wrapped order ties: then the larger Double comes first.
		return if (res != 0) res else compareValues(b.first.first, a.first.first)
	}
}
