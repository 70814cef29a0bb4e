package com.tordetia.app.data.billing

import com.tordetia.app.llm.LlmCatalog
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Decides what the current plan allows, and emits a [Prompt] on [prompts]
 * whenever something is refused.
 *
 * [prompts] is a SharedFlow, not state, because a refusal is an event.
 */
class Entitlements(
    private val plans: PlanRepository,
    private val meter: UsageMeter,
    /** How many notebooks the user has. */
    private val notebookCount: suspend () -> Int,
    /**
     * Whether someone is signed in. Nobody signed in means nothing can be spent.
     * Defaults to true when no sign-in check is wired in.
     */
    private val signedIn: () -> Boolean = { true },
) {
    /** What was refused, and which plan unlocks it. Null [unlockedBy] means there is no plan to offer. */
    data class Prompt(
        val reason: Reason,
        val title: String,
        val message: String,
        val unlockedBy: Plan?,
    )

    /** Why a prompt was raised; each reason has its own copy. */
    enum class Reason { SIGN_IN, AI_ACTIONS, NOTEBOOKS, UPLOADS, FLASHCARDS, REVIEW, PDF, MODEL, BACKUP }

    // no replay; a small buffer so tryEmit does not drop prompts while a collector is busy
    private val _prompts = MutableSharedFlow<Prompt>(extraBufferCapacity = 4)
    val prompts = _prompts.asSharedFlow()

    /**
     * Makes [take]'s check and spend one step, so two concurrent callers cannot
     * both read the same count and both get through a limit only one could.
     */
    private val mutex = Mutex()

    // Read from the repository on every call, so a plan change applies to the next check.
    val plan: Plan get() = plans.state.value.plan
    private val limits get() = plan.limits

    // --- AI actions ---

    /**
     * Spend an AI action if one is left. The check and the spend are one step.
     * True means go ahead; false means a prompt has been emitted.
     */
    suspend fun beginAiAction(): Boolean = take(Meter.AI_ACTIONS)

    /** Hand a spent AI action back. */
    suspend fun refundAiAction() {
        // Not under the mutex. Only the check-and-spend in take needs to be one step.
        meter.giveBack(Meter.AI_ACTIONS)
    }

    /**
     * Spend an action around [block]. Null means the limit held and a prompt
     * has been emitted. A failed result, or cancellation, hands the action back.
     */
    suspend fun <T> aiAction(block: suspend () -> Result<T>): Result<T>? {
        if (!beginAiAction()) return null
        val result = try {
            block()
        } catch (e: CancellationException) {
            // Refund even though this coroutine is being cancelled.
            withContext(NonCancellable) { refundAiAction() }
            // Rethrown after the refund so the cancellation still reaches the caller.
            throw e
        }
        // Only a failed Result is handed back; a success keeps the action spent.
        if (result.isFailure) refundAiAction()
        return result
    }

    /**
     * What is left before the week rolls, for one metered thing, live. Null when
     * it is not metered on the current plan. Counts never go below zero.
     */
    fun leftThisWeek(m: Meter): Flow<Int?> =
        combine(plans.state, meter.week) { state, week ->
            state.plan.limits.limitFor(m)?.let { (it - week.used(m)).coerceAtLeast(0) }
        }

    // --- materials ---

    /** Spend one upload if one is left. */
    suspend fun beginUpload(): Boolean = take(Meter.UPLOADS)

    /** Hand a spent upload back. */
    suspend fun refundUpload() {
        meter.giveBack(Meter.UPLOADS)
    }

    /** What is left to add, before the week rolls. Null when nothing is metered. */
    suspend fun uploadsLeft(): Int? = left(Meter.UPLOADS)

    /**
     * Flashcards left to make before the week rolls. 0 when nobody is signed in,
     * null when not metered; prompts when none are left.
     */
    suspend fun flashcardsLeft(): Int? {
        // 0 rather than null, so a caller that is signed out sees nothing left. requireAccount has
        // already emitted SIGN_IN.
        if (!requireAccount()) return 0
        val left = left(Meter.FLASHCARDS)
        // Only an exhausted limit prompts; an unmetered null never does.
        if (left == 0) prompt(Reason.FLASHCARDS)
        return left
    }

    private suspend fun left(m: Meter): Int? {
        val limit = limits.limitFor(m) ?: return null
        // Clamped because usage can pass the limit; recordFlashcards adds without checking. With a
        // limit of 20 and 23 used, this gives 0, not -3.
        return (limit - meter.current().used(m)).coerceAtLeast(0)
    }

    // --- the rest ---

    /** False, and says why, unless there is somebody signed in. */
    fun requireAccount(): Boolean {
        if (signedIn()) return true
        prompt(Reason.SIGN_IN)
        return false
    }

    /**
     * Spend one [m] if there is headroom left, and none if nobody is signed in.
     * The check and the record are one mutex step, so two callers reading the
     * same count cannot both get through a limit only one could.
     */
    private suspend fun take(m: Meter): Boolean = mutex.withLock {
        // Signed out refuses before any count is read and emits SIGN_IN, not a limit prompt;
        // nothing is spent.
        if (!requireAccount()) return false
        val limit = limits.limitFor(m)
        // A null limit means unmetered, so the spend always goes through. With a limit of 10, used
        // 9 spends and leaves 10; used 10 is refused.
        if (limit != null && meter.current().used(m) >= limit) {
            // Only UPLOADS has its own reason here. Every other meter passed to take is reported
            // as AI_ACTIONS.
            prompt(if (m == Meter.UPLOADS) Reason.UPLOADS else Reason.AI_ACTIONS)
            return false
        }
        // Recorded inside the lock, right after the check, so no other take can read the count in
        // between.
        meter.add(m)
        true
    }

    /** False for somebody signed out, and for someone already at their notebook limit. */
    suspend fun canCreateNotebook(): Boolean {
        if (!requireAccount()) return false
        // A null limit means notebooks are not capped on this plan.
        val limit = limits.notebooks ?: return true
        // Strictly below: with a limit of 3, the third notebook is allowed and the fourth is
        // refused.
        if (notebookCount() < limit) return true
        prompt(Reason.NOTEBOOKS)
        return false
    }

    /** Record [count] flashcards made against this week's allowance. */
    suspend fun recordFlashcards(count: Int) {
        // This does not check the allowance and does not take the mutex. A batch can push usage
        // past the limit.
        meter.add(Meter.FLASHCARDS, count)
    }

    /** Features the current plan includes outright. */
    val includesReview get() = limits.review
    val includesPdf get() = limits.pdfExport
    val includesAccountBackup get() = limits.accountBackup

    /** May this model be loaded? Matched by exact id. */
    fun allowsModel(id: String) = id in limits.models

    /**
     * Some features are simply not on the lower plans. They are prompted in the same
     * way as a refused limit.
     */
    fun require(reason: Reason, allowed: Boolean): Boolean {
        // Sign-in comes first, so someone signed out gets SIGN_IN, never the feature's own reason.
        if (!requireAccount()) return false
        if (!allowed) prompt(reason)
        return allowed
    }

    // Unlike require, this does not check sign-in. A refusal carries the id so the prompt can name
    // the model.
    fun requireModel(id: String): Boolean {
        if (allowsModel(id)) return true
        prompt(Reason.MODEL, id)
        return false
    }

    /** Ask the UI to explain why something was refused. */
    fun prompt(reason: Reason, modelId: String? = null) {
        // With no collector the prompt is simply lost, since there is no replay. Once the 4-slot
        // buffer is full behind a slow collector, tryEmit drops it and returns false.
        _prompts.tryEmit(promptFor(reason, plan, meter.today(), modelId))
    }

    companion object {
        /** "Sunday 15 June": the day the weekly allowance resets. No year. */
        private val DAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

        /** The copy for each [Reason], as a pure function of the plan and the date. */
        fun promptFor(reason: Reason, plan: Plan, today: LocalDate, modelId: String? = null): Prompt {
            val limits = plan.limits
            // The date is the start of the next week from UsageMeter.weekStart, shown without a
            // year.
            val resets = UsageMeter.weekStart(today).plusWeeks(1).format(DAY)
            return when (reason) {
                Reason.SIGN_IN -> Prompt(
                    reason,
                    "Sign in to use Tordetia",
                    "An account is free and takes a minute. Sign in or create one to " +
                        "write notes, use the on-device AI, add materials and revise with " +
                        "flashcards. Your notes stay on this computer.",
                    null,
                )

                Reason.AI_ACTIONS -> Prompt(
                    reason,
                    "You've used this week's AI actions",
                    "${plan.title} includes ${limits.aiActionsPerWeek} AI actions a week, " +
                        "and they come back on $resets. " +
                        ladder(plan, "gives you") { it.aiActionsPerWeek } +
                        ". Auto-elevate keeps tidying your notes either way.",
                    nextWith(plan) {
                        (it.aiActionsPerWeek ?: Int.MAX_VALUE) >
                            (limits.aiActionsPerWeek ?: Int.MAX_VALUE)
                    },
                )

                Reason.UPLOADS -> Prompt(
                    reason,
                    "You've added this week's materials",
                    "${plan.title} adds ${limits.uploadsPerWeek.countOf("material")} a " +
                        "week; you can add more on $resets. " +
                        ladder(plan, "adds") { it.uploadsPerWeek } + ".",
                    nextWith(plan) {
                        (it.uploadsPerWeek ?: Int.MAX_VALUE) >
                            (limits.uploadsPerWeek ?: Int.MAX_VALUE)
                    },
                )

                Reason.FLASHCARDS -> Prompt(
                    reason,
                    "You've made this week's flashcards",
                    "${plan.title} makes up to ${limits.flashcardsPerWeek} flashcards a " +
                        "week; you can make more on $resets. Plus and above make as many " +
                        "as their AI actions allow, and add Review to study them.",
                    Plan.PLUS,
                )

                Reason.NOTEBOOKS -> Prompt(
                    reason,
                    "${plan.title} includes ${limits.notebooks.countOf("notebook")}",
                    "Your notebooks stay just as they are. Plus and above have as many " +
                        "notebooks as you like.",
                    Plan.PLUS,
                )

                Reason.REVIEW -> Prompt(
                    reason,
                    "Flashcard Review comes with Plus",
                    "Review brings each card back on the day you're about to forget " +
                        "it. On ${plan.title} you can still flip through your cards.",
                    Plan.PLUS,
                )

                Reason.PDF -> Prompt(
                    reason,
                    "Download as PDF comes with Plus",
                    "Your notes are always yours to take: Settings → Backup & sync → " +
                        "Export library saves everything to a file on every plan.",
                    Plan.PLUS,
                )

                Reason.BACKUP -> Prompt(
                    reason,
                    "Account backup comes with Plus",
                    "Plus and above back your whole library up to your account. Export " +
                        "library (Settings → Backup & sync) works on every plan.",
                    Plan.PLUS,
                )

                Reason.MODEL -> {
                    val model = modelId?.let(LlmCatalog::byId)
                    // The first plan in declaration order that lists the id. An unknown or null id
                    // leaves this null, and the title falls back to "a paid plan".
                    val unlockedBy = Plan.entries.firstOrNull { model != null && model.id in it.limits.models }
                    Prompt(
                        reason,
                        "${model?.displayName ?: "That model"} comes with ${unlockedBy?.title ?: "a paid plan"}",
                        "${plan.title} runs ${modelNames(limits.models)}. A bigger model " +
                            "gives better answers on computers with enough memory.",
                        unlockedBy,
                    )
                }
            }
        }

        /** "2 notebooks", but "1 notebook". */
        private fun Int?.countOf(thing: String) =
            if (this == 1) "1 $thing" else "$this ${thing}s"

        /**
         * What each plan above [plan] offers, built from the plans themselves. The
         * first phrase carries [verb]; those after it name only their figure. A plan
         * without a figure "has no limit".
         */
        private fun ladder(plan: Plan, verb: String, value: (PlanLimits) -> Int?): String {
            // Plans are taken in declaration order, so that order is the ladder. With higher plans
            // at 50 and unlimited this gives "<first> gives you 50 a week, and <second> has no
            // limit". An unlimited plan drops the verb even when it comes first.
            val phrases = Plan.entries
                .filter { it.ordinal > plan.ordinal }
                .mapIndexed { i, p ->
                    when (val v = value(p.limits)) {
                        null -> "${p.title} has no limit"
                        else -> if (i == 0) "${p.title} $verb $v a week" else "${p.title} $v"
                    }
                }
            return when (phrases.size) {
                // The top plan has nothing above it, so the phrase is empty.
                0 -> ""
                1 -> phrases[0]
                else -> phrases.dropLast(1).joinToString(", ") + ", and " + phrases.last()
            }
        }

        /** Display names of the given model ids, most able first, as one readable list. */
        private fun modelNames(ids: Set<String>): String = LlmCatalog.BY_ABILITY.reversed()
            .filter { it.id in ids }
            .map { it.displayName }
            .let { names ->
                when (names.size) {
                    // An empty model set still reads as a phrase. Two names join with " and " and
                    // no comma, unlike ladder.
                    0 -> "no on-device model"
                    1 -> names[0]
                    else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
                }
            }

        /**
         * The cheapest plan above [from] that satisfies [test], or null when none does.
         */
        private fun nextWith(from: Plan, test: (PlanLimits) -> Boolean): Plan? =
            Plan.entries.firstOrNull { it.ordinal > from.ordinal && test(it.limits) }
    }
}
