package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page

public class NoteRepositoryScoreSearchCompareByDescending : Comparator<Pair<Triple<Double, Long, String>, Page>> {
	override fun compare(a: Pair<Triple<Double, Long, String>, Page>, b: Pair<Triple<Double, Long, String>, Page>): Int {
		// The arguments are swapped so the larger middle Long sorts first.
		val res = compareValues(b.first.second, a.first.second)
		return res
	}
}
