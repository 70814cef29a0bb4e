package com.tordetia.app.data.billing

import com.tordetia.app.llm.LlmCatalog

/** The plan ladder. Ordered cheapest first: limited-meter comparisons take
 *  "the cheapest plan where ..." against the order the plans are defined. */
enum class Plan(val id: String, val title: String, val price: String) {
    /**
     * Declaration order is the ladder, cheapest first, and cheapestWith takes the first match, so
     * a new plan must go in at its price position.
     */
    FREE("free", "Free", "£0"),
    PLUS("plus", "Plus", "£4.99 a month"),
    PRO("pro", "Pro", "£14.99 a month"),
    ULTRA("ultra", "Ultra", "£19.99 a month");

    /**
     * Built fresh on every read, so compare PlanLimits by value, never by identity.
     */
    val limits: PlanLimits get() = when (this) {
        FREE -> PlanLimits(
            notebooks = 3, uploadsPerWeek = 1, aiActionsPerWeek = 10, flashcardsPerWeek = 5,
            models = setOf(LlmCatalog.MATERIALS_1.id), review = false, pdfExport = false,
            accountBackup = false,
        )
        PLUS -> PlanLimits(
            notebooks = null, uploadsPerWeek = 3, aiActionsPerWeek = 30, flashcardsPerWeek = null,
            models = setOf(LlmCatalog.MATERIALS_1.id, LlmCatalog.MATERIALS_2.id),
            review = true, pdfExport = true, accountBackup = true,
        )
        // PRO copies PLUS, so any change to PLUS also reaches PRO; only the weekly limits differ:
        // 5 uploads and 60 AI actions.
        PRO -> PLUS.limits.copy(uploadsPerWeek = 5, aiActionsPerWeek = 60)
        ULTRA -> PlanLimits(
            notebooks = null, uploadsPerWeek = null, aiActionsPerWeek = null,
            flashcardsPerWeek = null,
            models = LlmCatalog.ALL.map { it.id }.toSet(),
            review = true, pdfExport = true, accountBackup = true,
        )
    }

    companion object {
        /**
         * Matched trimmed and lowercased, so " Plus " gives PLUS; null or unknown ids fall back to
         * FREE.
         */
        fun fromId(id: String?): Plan =
            entries.firstOrNull { it.id == id?.trim()?.lowercase() } ?: FREE

        /** The cheapest plan for which [test] holds, else null. One ordering for
         *  every "which plan covers this" question. */
        fun cheapestWith(test: (PlanLimits) -> Boolean): Plan? =
            entries.firstOrNull { test(it.limits) }
    }
}

/** The limit one meter has on this plan: null when unlimited. */
fun PlanLimits.limitFor(meter: Meter): Int? = when (meter) {
    Meter.AI_ACTIONS -> aiActionsPerWeek
    Meter.UPLOADS -> uploadsPerWeek
    Meter.FLASHCARDS -> flashcardsPerWeek
}
