/*
 * Checks how PlanRepository learns the signed-in account's plan from a local account server, how
 * it reports an answer it cannot read, and how Entitlements meters free-plan limits over a week.
 * Each instance points tordetia.home at a new temporary directory before any repository exists.
 * setUp wipes the profile, clears the "tordetia_plan" preference store and writes the server's URL
 * and key into settings, so no session or plan carries over between tests. signIn goes through
 * AuthRepository, then saves the tokens into ProfileRepository so SessionProvider sees a session.
 * The limits test drives Entitlements through a clock and a sign-in flag that it can change
 * mid-test.
 */
package com.tordetia.app.data.billing

import androidx.datastore.preferences.core.edit
import com.sun.net.httpserver.HttpServer
import com.tordetia.app.data.auth.AuthRepository
import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.data.auth.Jwt
import com.tordetia.app.data.auth.LocalAccountService
import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.ProfileRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.platform.PreferenceStores
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.LocalDate
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class PlanAndLimitsTest {
    init {
        // Kotlin runs init blocks and property initialisers in declaration order, so this runs
        // before every field below is built, and anything they read from tordetia.home sees the
        // new directory.
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-plans").toString())
    }

    private val service = LocalAccountService()
    private val settings = SettingsRepository()
    private val profile = ProfileRepository()
    private val auth = AuthRepository(settings)
    private val sessions = SessionProvider(profile, auth)
    /**
     * This is the same preference store that setUp clears and that the first test reopens through
     * a second PlanRepository.
     */
    private val plans = PlanRepository(settings, sessions, PreferenceStores.get("tordetia_plan"))

    @BeforeTest
    fun setUp() = runBlocking<Unit> {
        profile.wipeAll()
        PreferenceStores.get("tordetia_plan").edit { it.clear() }
        // This must run after the profile wipe and the store clear so that the first refresh in
        // each test sees this server and no saved plan.
        service.pointAt(settings)
    }

    @AfterTest
    fun tearDown() = service.close()

    /**
     * The cast throws ClassCastException when login does not succeed, and the !! throws when the
     * token has no subject, so either failure ends the test at once; the returned subject is the
     * user id the server knows.
     */
    private suspend fun signIn(email: String): String {
        auth.register(email, "secret1", "", "")
        val s = auth.login(email, "secret1") as AuthResult.Success
        profile.saveAuth(s.token, s.refreshToken, s.user.email, "", "")
        return Jwt.subject(s.token)!!
    }

    @Test
    fun planRefreshAnswersFreeAndOnlyTestCodeSetsAPaidPlan() = runBlocking<Unit> {
        // Before signIn there is no session, so refresh returns the default State.
        assertEquals(PlanRepository.State(), plans.refresh())
        val uid = signIn("dee@example.com")

        val free = plans.refresh()
        assertEquals(Plan.FREE to PlanRepository.Source.FREE, free.plan to free.source)
        assertTrue(free.signedIn && !free.subscribed && !free.checking)
        assertNull(free.problem)
        assertEquals("dee@example.com", free.email)

        // The server's planOf reads this @Volatile field on each request, so the next refresh gets
        // the paid answer.
        service.plan = LocalAccountService.PLUS
        val paid = plans.refresh()
        assertEquals(Plan.PLUS to PlanRepository.Source.STRIPE, paid.plan to paid.source)
        assertTrue(paid.subscribed)
        // The confirmed plan is kept for the next start.
        PlanRepository(settings, sessions, PreferenceStores.get("tordetia_plan")).let {
            // loadSaved fills state from the store alone, with no refresh, so PLUS here shows that
            // the earlier refresh saved the plan.
            it.loadSaved()
            assertEquals(Plan.PLUS, it.state.value.plan)
        }
        // The checkout URL carries the user id as client_reference_id and the email
        // percent-encoded, with '@' written as %40.
        assertTrue(plans.checkoutUrl(Plan.PRO)!!.contains("client_reference_id=$uid&prefilled_email=dee%40example.com"))

        plans.onSignedOut()
        assertEquals(Plan.FREE, plans.state.value.plan)
    }

    @Test
    fun aPlanAnswerThatIsNotAnObjectIsReportedAndEndsTheCheck() = runBlocking<Unit> {
        // This is a bare JDK server on a free loopback port whose plan endpoint returns a JSON
        // array where an object is expected.
        val odd = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        odd.createContext("/rest/v1/rpc/my_plan") { ex ->
            val body = "[]".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        odd.start()
        try {
            // Only the URL changes here; the key saved in setUp stays as it is.
            settings.save(settings.settings.first().copy(supabaseUrl = "http://127.0.0.1:${odd.address.port}"))
            // This builds a token whose payload has a subject and an expiry 600 seconds ahead, so
            // the session counts as signed in without a login; the header and signature parts are
            // just "h" and "s".
            val payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("""{"sub":"u1","exp":${System.currentTimeMillis() / 1000 + 600}}""".toByteArray())
            profile.saveAuth("h.$payload.s", "r", "eve@example.com", "", "")
            val s = plans.refresh()
            assertEquals(Plan.FREE, s.plan)
            // The unreadable answer still ends the check, leaving the plan FREE and the message in
            // problem.
            assertFalse(s.checking)
            assertEquals("The Tordetia server sent a plan Tordetia couldn't read.", s.problem)
        } finally {
            odd.stop(0)
        }
    }

    @Test
    fun freeLimitsAreEnforcedAndTheWeekResetsOnMonday() = runBlocking<Unit> {
        signIn("fay@example.com")
        assertEquals(Plan.FREE, plans.refresh().plan)
        val dir = Files.createTempDirectory("tordetia-limits").toFile()
        val db = AppDatabase.build(File(dir, "t.db"))
        val notes = NoteRepository(db)
        val usageStore = PreferenceStores.get("tordetia_usage").also { s -> s.edit { it.clear() } }
        var today = LocalDate.of(2025, 6, 11) // a Wednesday
        var signedIn = true
        // The meter reads today through the lambda, so reassigning today later moves it into a new
        // week.
        val meter = UsageMeter(usageStore) { today }
        // Only notebooks with a null deletedAt count towards the limit, and the sign-in state
        // comes from the local flag.
        val entitlements = Entitlements(plans, meter, { db.notebookDao().getAll().count { it.deletedAt == null } }, { signedIn })
        val prompts = mutableListOf<Entitlements.Prompt>()
        // The collector runs on Unconfined, and the yield calls below let any pending prompt reach
        // the list before it is checked.
        val watcher = launch(Dispatchers.Unconfined) { entitlements.prompts.collect { prompts += it } }
        try {
            repeat(3) {
                assertTrue(entitlements.canCreateNotebook())
                notes.createNotebook("Notebook $it")
            }
            assertFalse(entitlements.canCreateNotebook())

            // The free week allows ten AI actions. The eleventh is refused, and aiAction then
            // returns null without running its block, so both calls add an AI_ACTIONS prompt.
            repeat(10) { assertTrue(entitlements.beginAiAction()) }
            assertFalse(entitlements.beginAiAction())
            assertNull(entitlements.aiAction { Result.success("never runs") })
            assertTrue(entitlements.beginUpload())
            assertFalse(entitlements.beginUpload())
            assertEquals(0, entitlements.uploadsLeft())

            assertFalse(entitlements.require(Entitlements.Reason.REVIEW, entitlements.includesReview))
            assertFalse(entitlements.require(Entitlements.Reason.PDF, entitlements.includesPdf))
            yield()
            assertEquals(
                listOf(Entitlements.Reason.NOTEBOOKS, Entitlements.Reason.AI_ACTIONS, Entitlements.Reason.AI_ACTIONS,
                    Entitlements.Reason.UPLOADS, Entitlements.Reason.REVIEW, Entitlements.Reason.PDF),
                prompts.map { it.reason },
            )
            assertEquals(Plan.PLUS, prompts.last().unlockedBy)
            // prompts[1] is the first AI prompt, and its message names the Monday after the
            // Wednesday set above.
            assertTrue(prompts[1].message.contains("they come back on Monday 16 June"))

            // Monday: the counters start again.
            today = LocalDate.of(2025, 6, 16)
            // Once the clock is on Monday, the AI count reads the full ten again.
            assertEquals(10, entitlements.leftThisWeek(Meter.AI_ACTIONS).first())
            assertEquals(Result.success(1), entitlements.aiAction { Result.success(1) })
            // A failed action is handed back.
            assertTrue(entitlements.aiAction { Result.failure<Int>(IllegalStateException("offline")) }!!.isFailure)
            // That is ten less the one successful action, because the failed action was refunded.
            assertEquals(9, entitlements.leftThisWeek(Meter.AI_ACTIONS).first())
            assertEquals(1, entitlements.uploadsLeft())

            // Signed out: nothing is spent and the prompt asks for an account.
            prompts.clear()
            signedIn = false
            assertFalse(entitlements.beginUpload())
            yield()
            assertEquals(listOf(Entitlements.Reason.SIGN_IN), prompts.map { it.reason })
            assertEquals(1, entitlements.uploadsLeft())
        } finally {
            // The collector is cancelled before the database closes.
            watcher.cancelAndJoin()
            db.close()
            dir.deleteRecursively()
        }
    }
}
