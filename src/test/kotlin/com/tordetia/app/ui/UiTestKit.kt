package com.tordetia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.Appearance
import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.data.auth.LocalAccountService
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.platform.AppDirs
import androidx.compose.runtime.snapshots.Snapshot
import java.io.File
import java.io.RandomAccessFile
import com.tordetia.app.ui.navigation.LocalShortcutRegistry
import com.tordetia.app.ui.navigation.LocalTordetiaApp
import com.tordetia.app.ui.navigation.ShortcutRegistry
import com.tordetia.app.ui.theme.TordetiaTheme
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

/** One app for the screen tests, under a temporary home, and what a screen needs around it. */
object UiTestKit {
    init {
        if (System.getProperty("tordetia.home") == null) {
            System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-home").toString())
        }
    }

    val app by lazy { TordetiaApp(autoDownloadModels = false) }

    /** The account-service stand-in the tests sign in through. */
    private val accounts by lazy { LocalAccountService() }
    private var accountCount = 0

    /** Registers a new account on the stand-in and signs in with it, as onboarding does. */
    suspend fun signIn(app: TordetiaApp = this.app) {
        accounts.pointAt(app.settings)
        val email = "tester${++accountCount}@example.com"
        app.auth.register(email, "secret1", "Tester", "GCSE")
        val s = app.auth.login(email, "secret1") as AuthResult.Success
        app.profile.saveAuth(s.token, s.refreshToken, s.user.email, s.user.displayName, s.user.education)
        withTimeout(10_000) { while (!app.signedIn.value) delay(20) }
    }

    /** Runs [block] signed in, then signs out again so other tests start as they expect. */
    suspend fun <T> signedIn(block: suspend () -> T): T {
        signIn()
        try {
            return block()
        } finally {
            app.profile.clearAuth()
        }
    }

    /** Waits up to 20 s for [check], applying snapshot writes between tries. */
    suspend fun waitFor(check: suspend () -> Boolean) = withTimeout(20_000) {
        while (true) {
            Snapshot.sendApplyNotifications()
            if (check()) break
            delay(20)
        }
    }

    /** Runs [block] with a file of Scout's exact size in place, the model the llama stand-in loads. */
    suspend fun <T> withScoutModel(block: suspend () -> T): T {
        val scout = LlmCatalog.MATERIALS_1
        val f = File(File(AppDirs.files, "llm").apply { mkdirs() }, scout.fileName)
        RandomAccessFile(f, "rw").use { it.setLength(scout.sizeBytes) }
        try {
            return block()
        } finally {
            app.llm.unload()
            f.delete()
        }
    }

    /**
     * Runs [block] with the main dispatcher on the calling thread, the thread a screen test drives
     * the UI from, so navigation may move its entries' lifecycles there, and on the event thread the
     * screens compose on. Work that resumes on any other thread (a query's, a request's) goes on to
     * the event thread, as in the window, so no screen state changes while a screen is measured.
     */
    fun <T> mainHere(block: () -> T): T {
        val driver = Thread.currentThread()
        Dispatchers.setMain(object : CoroutineDispatcher() {
            override fun isDispatchNeeded(context: CoroutineContext) =
                Thread.currentThread() != driver && !SwingUtilities.isEventDispatchThread()

            override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
        })
        try {
            return block()
        } finally {
            Dispatchers.resetMain()
        }
    }

    /** [content] with the app, a shortcut registry, a view-model store, a lifecycle and the light theme. */
    @Composable
    fun Screen(registry: ShortcutRegistry = remember { ShortcutRegistry() }, content: @Composable () -> Unit) {
        val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
        // A resumed lifecycle, as a window gives, so navigation entries can start and stop.
        val lifecycle = remember {
            object : LifecycleOwner {
                override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
            }
        }
        CompositionLocalProvider(
            LocalLifecycleOwner provides lifecycle,
            LocalTordetiaApp provides app,
            LocalShortcutRegistry provides registry,
            LocalViewModelStoreOwner provides owner,
        ) { TordetiaTheme(Appearance.LIGHT, content) }
    }
}
