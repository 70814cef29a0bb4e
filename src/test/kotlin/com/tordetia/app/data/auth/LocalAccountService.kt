package com.tordetia.app.data.auth

import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.stubs.accountserver.AccountServer
import com.tordetia.stubs.accountserver.PlanAnswer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first

/**
 * The account-service stand-in on a free port of 127.0.0.1 for one test. [plan] is the tests' own
 * switch to a paid plan; the stand-in itself always answers free. Reset codes are caught in [codes].
 */
internal class LocalAccountService : AutoCloseable {
    private val dir: File = Files.createTempDirectory("tordetia-accounts").toFile()
    val codes = ConcurrentHashMap<String, String>()

    @Volatile var plan: PlanAnswer = FREE

    val server: AccountServer = object : AccountServer(0, dir) {
        override fun planOf(userId: String) = plan
        override fun sendResetCode(email: String, code: String) {
            codes[email] = code
        }
    }.start()

    /** Settings' account service URL and key, pointed at this server. */
    suspend fun pointAt(settings: SettingsRepository) {
        settings.save(settings.settings.first().copy(supabaseUrl = server.url, supabaseAnonKey = server.anonKey))
    }

    override fun close() {
        runCatching { server.stop() }
        dir.deleteRecursively()
    }

    companion object {
        val FREE = PlanAnswer("free", "free", subscribed = false, accountBackup = false)
        val PLUS = PlanAnswer("plus", "stripe", subscribed = true, accountBackup = true)
    }
}
