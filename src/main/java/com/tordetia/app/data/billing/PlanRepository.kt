/*
 * Keeps the signed-in user's plan in a StateFlow, filled first from DataStore preferences and then
 * from a POST to the server's my_plan function. refresh runs one check at a time under a mutex. A
 * successful answer is saved before it is published. A failed check falls back to the saved answer
 * and carries a plain-language problem. start loads the saved plan and then rechecks on a fixed
 * interval, while watchForChange polls quickly for a limited time until the plan or cancel flag
 * moves; signing out clears the store and resets the state.
 */
package com.tordetia.app.data.billing

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.settings.SettingsRepository

import java.io.IOException
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * What you're entitled to right now.
 *
 * Asks the Tordetia server, and keeps the answer so the app still works when
 * there's no signal.
 */
class PlanRepository(
    private val settings: SettingsRepository,
    private val sessions: SessionProvider,
    private val store: DataStore<Preferences>,
    /** Current time in epoch milliseconds. */
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    // parse maps the server's "stripe" and "team" to STRIPE and TEAM and anything else to FREE;
    // fromSaved reads the saved value back by enum name.
    enum class Source { FREE, STRIPE, TEAM }

    // The defaults describe a signed-out free user, and refresh returns exactly this on sign-out.
    data class State(
        val plan: Plan = Plan.FREE,
        val source: Source = Source.FREE,
        val signedIn: Boolean = false,
        val email: String? = null,
        val renewsAt: Long? = null,
        val cancelAtPeriodEnd: Boolean = false,
        val status: String? = null,
        val subscribed: Boolean = false,
        val checkedAt: Long? = null,
        /** The saved paid plan is too old to trust. Distinct from "never checked". */
        val expired: Boolean = false,
        val checking: Boolean = false,
        /** Why the last check failed, said plainly. */
        val problem: String? = null,
    )

    // Only this class writes the state; callers see the read-only view below.
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // The mutex serialises refresh, so the periodic loop, a watcher and onSignedIn never
    // interleave their store edits and state writes.
    private val mutex = Mutex()
    // This is the single running watchForChange job; each new watch and each sign-out cancels it.
    private var watcher: Job? = null

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Recheck now and then, so the right plan turns up without anyone
     * having to go and ask.
     */
    fun start(scope: CoroutineScope) {
        // The saved plan loads before the first network check, so the UI starts from the last
        // confirmed answer.
        scope.launch {
            loadSaved()
            while (isActive) {
                // runCatching keeps the loop going when refresh throws something it doesn't handle
                // itself.
                runCatching { refresh() }
                delay(RECHECK_MS)
            }
        }
    }

    /**
     * Show the last confirmed plan right away, before the first check comes
     * back — so the app doesn't open as "free" and flip a moment later.
     */
    suspend fun loadSaved() {
        val prefs = store.data.first()
        // No session is consulted here, so "signed in" just means a user id was saved by an
        // earlier successful check.
        _state.value = fromSaved(prefs, signedIn = prefs[KEY_USER] != null)
    }

    /**
     * Ask the server. Falls back to the saved answer rather than guessing,
     * and says plainly why it couldn't check.
     */
    suspend fun refresh(): State = mutex.withLock {
        _state.value = _state.value.copy(checking = true)
        val result: State = when (val auth = sessions.current()) {

            // A signed-out session wipes every saved field and falls back to the defaults.
            SessionProvider.Result.SignedOut -> {
                store.edit { it.clear() }
                State()
            }

            is SessionProvider.Result.Unavailable -> {
                // The session couldn't be read, so the saved plan is shown, subject to offline
                // expiry, with the provider's message as the problem.
                fromSaved(store.data.first(), signedIn = true).copy(problem = auth.message)
            }

            is SessionProvider.Result.Ok -> try {
                // The answer is saved before it is returned, so the stored copy matches what's
                // shown; checkedAt was set in parse when the answer arrived.
                val fetched = fetch(auth.session)
                save(auth.session.userId, fetched)
                fetched.copy(signedIn = true, email = auth.session.email)
            } catch (e: PlanUnavailable) {
                fromSaved(store.data.first(), signedIn = true).copy(
                    email = auth.session.email,
                    problem = e.message,
                )
            } catch (e: IOException) {
                // A network failure leaves the store untouched, so the last good check keeps
                // counting toward expiry.
                fromSaved(store.data.first(), signedIn = true).copy(
                    email = auth.session.email,
                    problem = "Can't reach the Tordetia server, so your plan wasn't checked.",
                )
            }
        }
        // Every branch builds a fresh State whose checking defaults to false, so this write also
        // ends the "checking" display.
        _state.value = result
        result
    }

    /** Call when the user signs in, so the plan appears at once. */
    suspend fun onSignedIn() {
        refresh()
    }

    /** Call when the user signs out; forgets the saved plan. */
    suspend fun onSignedOut() {
        // Any watch loop is stopped before the saved data is cleared and the state reset.
        watcher?.cancel()
        store.edit { it.clear() }
        _state.value = State()
    }

    /**
     * Rechecks every few seconds for a while, stopping early once the plan
     * or its cancel-at-period-end flag changes.
     */
    fun watchForChange(scope: CoroutineScope) {
        // The snapshot pairs plan and cancel flag, so a change in either one ends the watch. For
        // example, the same plan with cancelAtPeriodEnd turning true counts as a change.
        val startedAs = _state.value.let { it.plan to it.cancelAtPeriodEnd }
        watcher?.cancel()
        watcher = scope.launch {
            // With 15 minutes at 5-second steps this makes at most about 180 checks, timed by the
            // injected clock.
            val until = now() + WATCH_MS
            while (isActive && now() < until) {
                delay(WATCH_STEP_MS)
                // A refresh that throws skips the comparison and the loop keeps polling.
                val latest = runCatching { refresh() }.getOrNull() ?: continue
                if ((latest.plan to latest.cancelAtPeriodEnd) != startedAs) break
            }
        }
    }

    /**
     * The Stripe link with the signed-in account attached.
     */
    suspend fun checkoutUrl(plan: Plan): String? {
        // This returns null when there is no usable session or no link exists for the plan. The
        // base link must have no query string, since parameters are appended starting with "?".
        val session = (sessions.current() as? SessionProvider.Result.Ok)?.session ?: return null
        val base = StripeLinks.forPlan(plan) ?: return null
        return base +
            "?client_reference_id=${session.userId}" +
            "&prefilled_email=${encode(session.email)}"
    }

    // The email comes from the current state rather than the session, so this needs no suspend
    // call. A null or blank email gives the bare portal link.
    fun manageUrl(): String {
        val email = _state.value.email
        return if (email.isNullOrBlank()) StripeLinks.portal()
        else StripeLinks.portal() + "?prefilled_email=${encode(email)}"
    }

    // The blocking execute call runs on the IO dispatcher.
    private suspend fun fetch(session: SessionProvider.Session): State = withContext(Dispatchers.IO) {
        val s = settings.settings.first()
        // Trailing slashes are trimmed so exactly one slash comes before "rest".
        val base = s.supabaseUrl.trim().trimEnd('/')
        // Missing configuration is reported like any failed check, and no request is made.
        if (base.isEmpty() || s.supabaseAnonKey.isBlank()) {
            throw PlanUnavailable("Tordetia's server isn't configured.")
        }
        // The request is a POST with an empty JSON object, carrying the anon key header and the
        // session's bearer token.
        val request = Request.Builder()
            .url("$base/rest/v1/rpc/my_plan")
            .header("apikey", s.supabaseAnonKey.trim())
            .header("Authorization", "Bearer ${session.accessToken}")
            .post("{}".toRequestBody(JSON))
            .build()

        // use closes the response even when a PlanUnavailable is thrown inside.
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw PlanUnavailable(
                    when {
                        // Either a 404 or the PGRST202 code in the body is reported as plans not
                        // being set up.
                        resp.code == 404 || body.contains("PGRST202") ->
                            "Plans aren't set up on the Tordetia server yet."
                        resp.code == 401 ->
                            "Your sign-in has expired — sign out and back in."
                        else ->
                            "The Tordetia server couldn't check your plan (HTTP ${resp.code})."
                    },
                )
            }
            // The check time is when the answer arrived, which later decides offline expiry. An
            // answer that isn't a JSON object is reported like any other failed check.
            runCatching { parse(body, now()) }.getOrElse {
                throw PlanUnavailable("The Tordetia server sent a plan Tordetia couldn't read.")
            }
        }
    }

    // All fields go in one edit. Null fields are removed so a value from an earlier answer can't
    // linger.
    private suspend fun save(userId: String, s: State) {
        store.edit {
            it[KEY_USER] = userId
            it[KEY_PLAN] = s.plan.id
            it[KEY_SOURCE] = s.source.name
            if (s.renewsAt != null) it[KEY_RENEWS] = s.renewsAt else it.remove(KEY_RENEWS)
            it[KEY_CANCEL] = s.cancelAtPeriodEnd
            if (s.status != null) it[KEY_STATUS] = s.status else it.remove(KEY_STATUS)
            it[KEY_SUBSCRIBED] = s.subscribed
            if (s.checkedAt != null) it[KEY_CHECKED] = s.checkedAt else it.remove(KEY_CHECKED)
        }
    }

    // No saved check time means nothing was ever confirmed, so only signedIn is set. Otherwise age
    // decides expiry. A check 31 days old exceeds the 30-day grace and shows FREE. A check time 2
    // days ahead of now gives an age below minus one day, which also counts as expired.
    private fun fromSaved(prefs: Preferences, signedIn: Boolean): State {
        val checked = prefs[KEY_CHECKED] ?: return State(signedIn = signedIn)
        val stored = Plan.fromId(prefs[KEY_PLAN])
        val age = now() - checked
        val expired = age > OFFLINE_GRACE_MS || age < -CLOCK_SKEW_MS
        // expired is only true when a paid plan was hidden, so an old free plan isn't flagged. A
        // missing or unknown source name makes valueOf throw and falls back to FREE.
        return State(
            plan = if (expired) Plan.FREE else stored,
            source = runCatching { Source.valueOf(prefs[KEY_SOURCE].orEmpty()) }
                .getOrDefault(Source.FREE),
            signedIn = signedIn,
            email = _state.value.email,
            renewsAt = prefs[KEY_RENEWS],
            cancelAtPeriodEnd = prefs[KEY_CANCEL] ?: false,
            status = prefs[KEY_STATUS],
            subscribed = prefs[KEY_SUBSCRIBED] ?: false,
            checkedAt = checked,
            expired = expired && stored != Plan.FREE,
        )
    }

    // Thrown only inside fetch and caught in refresh, where its message becomes the problem.
    private class PlanUnavailable(message: String) : Exception(message)

    companion object {
        /** How long a confirmed plan stays good offline. */
        const val OFFLINE_GRACE_MS = 30L * 24 * 60 * 60 * 1000

        /** A stored time far in the future means the clock was set ahead. */
        const val CLOCK_SKEW_MS = 24L * 60 * 60 * 1000

        /**
         * Background recheck every 6 hours.
         */
        private const val RECHECK_MS = 6L * 60 * 60 * 1000
        /**
         * A watch lasts at most 15 minutes.
         */
        private const val WATCH_MS = 15L * 60 * 1000
        private const val WATCH_STEP_MS = 5_000L
        private val JSON = "application/json".toMediaType()

        /**
         * These key names are the stored layout, so renaming one orphans what earlier versions
         * saved.
         */
        private val KEY_USER = stringPreferencesKey("user_id")
        private val KEY_PLAN = stringPreferencesKey("plan")
        private val KEY_SOURCE = stringPreferencesKey("source")
        private val KEY_RENEWS = longPreferencesKey("renews_at")
        private val KEY_CANCEL = booleanPreferencesKey("cancel_at_period_end")
        private val KEY_STATUS = stringPreferencesKey("status")
        private val KEY_SUBSCRIBED = booleanPreferencesKey("subscribed")
        private val KEY_CHECKED = longPreferencesKey("checked_at")

        /**
         * This is form encoding, so a space becomes "+" and "@" becomes "%40".
         */
        private fun encode(s: String): String =
            URLEncoder.encode(s, Charsets.UTF_8)

        /**
         * Read the server's answer.
         */
        internal fun parse(body: String, at: Long): State {
            // Anything but a JSON object throws here, and fetch turns that into PlanUnavailable.
            // Missing fields fall back to Plan.fromId(null), FREE, null or false.
            val o = Json.parseToJsonElement(body).jsonObject
            return State(
                plan = Plan.fromId(o.str("plan")),
                source = when (o.str("source")) {
                    "stripe" -> Source.STRIPE
                    "team" -> Source.TEAM
                    else -> Source.FREE
                },
                renewsAt = o.str("renews_at")?.let { t ->
                    runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }
                        .getOrNull()
                },
                cancelAtPeriodEnd = o.bool("cancel_at_period_end"),
                status = o.str("status"),
                subscribed = o.bool("subscribed"),
                checkedAt = at,
            )
        }

        /**
         * Returns null for a missing key or JSON null, and returns null when the value is an
         * object or array, because jsonPrimitive throws there.
         */
        private fun JsonObject.str(name: String): String? =
            runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull()

        /**
         * Returns false for a missing key or any value that can't be read as a boolean.
         */
        private fun JsonObject.bool(name: String): Boolean =
            runCatching { this[name]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false
    }
}
