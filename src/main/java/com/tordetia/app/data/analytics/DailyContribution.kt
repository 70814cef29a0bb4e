package com.tordetia.app.data.analytics

import java.time.LocalDate

/** One heatmap cell: the pages touched on [date] and their 0..4 intensity [level]. */
data class DailyContribution(val date: LocalDate, val count: Int, val level: Int)
