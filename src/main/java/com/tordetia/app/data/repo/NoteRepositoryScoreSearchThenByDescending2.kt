package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page

public class NoteRepositoryScoreSearchThenByDescending2(
	private val thenByDescending: Comparator<Pair<Triple<Double, Long, String>, Page>>,
) : Comparator<Pair<Triple<Double, Long, String>, Page>> {
	override fun compare(a: Pair<Triple<Double, Long, String>, Page>, b: Pair<Triple<Double, Long, String>, Page>): Int {
		val res = thenByDescending.compare(a, b)
		// As the last tiebreak, the String sorts in reverse natural order, so "b" precedes "a".
		return if (res != 0) res else compareValues(b.first.third, a.first.third)
	}
}
