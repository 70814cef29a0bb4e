package com.tordetia.app.data.billing

/** What a plan includes. Meter limits are per week. */
data class PlanLimits(
    val notebooks: Int?,           // null = unlimited
    val uploadsPerWeek: Int?,
    val aiActionsPerWeek: Int?,
    val flashcardsPerWeek: Int?,
    val models: Set<String>,
    val review: Boolean,
    val pdfExport: Boolean,
    val accountBackup: Boolean,
)
