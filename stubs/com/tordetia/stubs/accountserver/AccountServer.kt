// Stand-in for the Tordetia account service (a Supabase project), which can't be had here. A small
// local HTTP server on 127.0.0.1 answering the calls the app makes at Settings' account service URL
// with the `apikey` header:
//  - sign-up, password sign-in and refresh-token grant for the accounts it holds, issuing JWT-shaped
//    access tokens (HS256, payload `sub`, `email`, `exp`); password-reset codes are printed on its
//    console; code check with a new password; account deletion; sign-in log accepted;
//  - rpc/my_plan: billing stand-in, always the free plan, unsubscribed. Nothing in it pays: only
//    test code can answer a paid plan, by overriding [AccountServer.planOf];
//  - rpc/issue_tordetia_key and rpc/validate_tordetia_key for the keys it issued;
//  - backup storage (list, upload with upsert, authenticated download, delete), kept per user in
//    a folder under its data folder. Uploads are refused on a plan without account backup.
// Accounts are kept in <data folder>/accounts.json. Start it with
//   java -cp <app class path> com.tordetia.stubs.accountserver.AccountServerKt [port] [data folder] [anon key]
package com.tordetia.stubs.accountserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** What rpc/my_plan answers for one account. */
data class PlanAnswer(val plan: String, val source: String, val subscribed: Boolean, val accountBackup: Boolean)

open class AccountServer(
    /** 0 picks a free port; see [port]. */
    port: Int,
    private val dataDir: File,
    val anonKey: String = "local-anon-key",
) {
    /** Seconds an access token lives. */
    @Volatile var accessTtlSeconds: Long = 3600

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val random = SecureRandom()
    private val lock = Any()

    private data class Account(
        val id: String, val email: String, var passwordHash: String,
        val displayName: String, val education: String,
    )

    private val accounts = mutableMapOf<String, Account>()            // by id
    private val refreshTokens = mutableMapOf<String, String>()         // token -> account id
    private val resetCodes = mutableMapOf<String, Pair<String, Long>>() // email -> code, expiry
    private val keys = mutableMapOf<String, String>()                  // key -> account id
    private val secret: ByteArray

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        dataDir.mkdirs()
        val saved = File(dataDir, "accounts.json").takeIf { it.isFile }
            ?.let { runCatching { JSON.parseToJsonElement(it.readText()).jsonObject }.getOrNull() }
        secret = saved?.str("secret")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(32).also(random::nextBytes)
        saved?.get("accounts")?.jsonArray?.forEach { e ->
            val o = e.jsonObject
            val a = Account(o.str("id")!!, o.str("email")!!, o.str("password")!!, o.str("display_name").orEmpty(), o.str("education").orEmpty())
            accounts[a.id] = a
        }
        saved?.get("keys")?.jsonObject?.forEach { (k, v) -> keys[k] = v.jsonPrimitive.content }
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, buildJsonObject { put("message", e.message ?: e.toString()) }) }
            } finally {
                ex.close()
            }
        }
    }

    fun start(): AccountServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The plan an account is on. The stand-in bills nobody: always free, unsubscribed. */
    protected open fun planOf(userId: String): PlanAnswer = PlanAnswer("free", "free", subscribed = false, accountBackup = false)

    /** Where a reset code goes: there is no mail here, so it is printed on the console. */
    protected open fun sendResetCode(email: String, code: String) {
        println("[account server] password reset code for $email: $code")
    }

    // --- routing ---

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        if (ex.requestHeaders.getFirst("apikey") != anonKey) {
            return send(ex, 401, buildJsonObject { put("message", "Invalid API key") })
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        when {
            method == "POST" && path == "/auth/v1/signup" -> signUp(ex, body(ex))
            method == "POST" && path == "/auth/v1/token" && query["grant_type"] == "password" -> passwordGrant(ex, body(ex))
            method == "POST" && path == "/auth/v1/token" && query["grant_type"] == "refresh_token" -> refreshGrant(ex, body(ex))
            method == "POST" && path == "/auth/v1/recover" -> recover(ex, body(ex))
            method == "POST" && path == "/auth/v1/verify" -> verify(ex, body(ex))
            method == "PUT" && path == "/auth/v1/user" -> withUser(ex) { setPassword(ex, it, body(ex)) }
            method == "POST" && path == "/rest/v1/rpc/validate_tordetia_key" -> validateKey(ex, body(ex))
            method == "POST" && path == "/rest/v1/rpc/my_plan" -> withUser(ex) { myPlan(ex, it) }
            method == "POST" && path == "/rest/v1/rpc/issue_tordetia_key" -> withUser(ex) { issueKey(ex, it) }
            method == "POST" && path == "/rest/v1/rpc/log_signin" -> withUser(ex) { send(ex, 204, null) }
            method == "POST" && path == "/rest/v1/rpc/delete_account" -> withUser(ex) { deleteAccount(ex, it) }
            method == "POST" && path == "/storage/v1/object/list/backups" -> withUser(ex) { list(ex, it, body(ex)) }
            method == "POST" && path.startsWith("/storage/v1/object/backups/") ->
                withUser(ex) { upload(ex, it, path.removePrefix("/storage/v1/object/backups/")) }
            method == "GET" && path.startsWith("/storage/v1/object/authenticated/backups/") ->
                withUser(ex) { download(ex, it, path.removePrefix("/storage/v1/object/authenticated/backups/")) }
            method == "DELETE" && path == "/storage/v1/object/backups" -> withUser(ex) { delete(ex, it, body(ex)) }
            else -> send(ex, 404, buildJsonObject { put("message", "Not found: $method $path") })
        }
    }

    // --- auth ---

    private fun signUp(ex: HttpExchange, b: JsonObject) {
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        val password = b.str("password").orEmpty()
        // Only display_name and education are kept from data, whereas Supabase Auth stores the
        // whole data object as the user's metadata.
        val data = runCatching { b["data"]?.jsonObject }.getOrNull()
        if ('@' !in email) return authError(ex, 400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) return authError(ex, 422, "weak_password", "Password should be at least 6 characters.")
        val account = synchronized(lock) {
            if (accounts.values.any { it.email == email }) null
            else Account(UUID.randomUUID().toString(), email, hash(password), data?.str("display_name").orEmpty(), data?.str("education").orEmpty())
                .also { accounts[it.id] = it; save() }
        } ?: return authError(ex, 422, "user_already_exists", "User already registered")
        send(ex, 200, session(account))
    }

    private fun passwordGrant(ex: HttpExchange, b: JsonObject) {
        val email = b.str("email")?.trim()?.lowercase()
        val account = synchronized(lock) { accounts.values.firstOrNull { it.email == email } }
        if (account == null || account.passwordHash != hash(b.str("password").orEmpty())) {
            return authError(ex, 400, "invalid_grant", "Invalid login credentials")
        }
        send(ex, 200, session(account))
    }

    /** Each refresh token is spent once; the answer carries the next one. */
    private fun refreshGrant(ex: HttpExchange, b: JsonObject) {
        val account = synchronized(lock) {
            refreshTokens.remove(b.str("refresh_token").orEmpty())?.let { accounts[it] }
        } ?: return authError(ex, 400, "invalid_grant", "Invalid Refresh Token: Refresh Token Not Found")
        send(ex, 200, session(account))
    }

    private fun recover(ex: HttpExchange, b: JsonObject) {
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        synchronized(lock) {
            if (accounts.values.any { it.email == email }) {
                val code = (random.nextInt(900_000) + 100_000).toString()
                resetCodes[email] = code to System.currentTimeMillis() + 15 * 60_000L
                sendResetCode(email, code)
            }
        }
        // The same answer whether or not the address has an account.
        send(ex, 200, JsonObject(emptyMap()))
    }

    private fun verify(ex: HttpExchange, b: JsonObject) {
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        val account = synchronized(lock) {
            val (code, until) = resetCodes[email] ?: (null to 0L)
            if (b.str("type") == "recovery" && code != null && code == b.str("token") && System.currentTimeMillis() < until) {
                resetCodes.remove(email)
                accounts.values.firstOrNull { it.email == email }
            } else null
        } ?: return authError(ex, 403, "otp_expired", "Token has expired or is invalid")
        send(ex, 200, session(account))
    }

    private fun setPassword(ex: HttpExchange, account: Account, b: JsonObject) {
        // Only password is read from the body; email or data there are ignored, whereas Supabase
        // Auth's update-user endpoint changes those too.
        val password = b.str("password").orEmpty()
        if (password.length < 6) return authError(ex, 422, "weak_password", "Password should be at least 6 characters.")
        synchronized(lock) { account.passwordHash = hash(password); save() }
        send(ex, 200, userJson(account))
    }

    private fun deleteAccount(ex: HttpExchange, account: Account) {
        synchronized(lock) {
            accounts.remove(account.id)
            refreshTokens.values.removeAll { it == account.id }
            keys.values.removeAll { it == account.id }
            File(dataDir, "storage/${account.id}").deleteRecursively()
            save()
        }
        send(ex, 204, null)
    }

    // --- rpc ---

    private fun myPlan(ex: HttpExchange, account: Account) {
        val p = planOf(account.id)
        send(ex, 200, buildJsonObject {
            put("plan", p.plan)
            put("source", p.source)
            put("renews_at", JsonNull)
            put("cancel_at_period_end", false)
            put("status", if (p.subscribed) "active" else null)
            put("subscribed", p.subscribed)
        })
    }

    private fun issueKey(ex: HttpExchange, account: Account) {
        val key = "tdk_" + randomToken()
        synchronized(lock) { keys[key] = account.id; save() }
        send(ex, 200, JsonPrimitive(key))
    }

    private fun validateKey(ex: HttpExchange, b: JsonObject) {
        val account = synchronized(lock) { keys[b.str("p_key").orEmpty()]?.let { accounts[it] } }
        send(ex, 200, buildJsonObject {
            put("valid", account != null)
            if (account != null) {
                put("user_id", account.id)
                put("email", account.email)
                put("display_name", account.displayName)
            }
        })
    }

    // --- storage: <data folder>/storage/<user id>/<name> ---

    private fun objectFile(account: Account, objectPath: String): File? {
        val owner = objectPath.substringBefore('/')
        val name = objectPath.substringAfter('/', "")
        // Row-level security: each account reaches its own folder only.
        if (owner != account.id || name.isEmpty() || '/' in name || name.startsWith(".")) return null
        return File(dataDir, "storage/$owner/$name")
    }

    private fun list(ex: HttpExchange, account: Account, b: JsonObject) {
        // Only prefix is read: limit, offset, search and sortBy in the body are ignored, whereas
        // Supabase Storage applies them. The answer holds files only, always sorted by name.
        val prefix = b.str("prefix").orEmpty().trimEnd('/')
        if (prefix != account.id) return send(ex, 200, JsonArray(emptyList()))
        val files = File(dataDir, "storage/$prefix").listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        send(ex, 200, buildJsonArray {
            files.forEach { f ->
                add(buildJsonObject {
                    put("name", f.name)
                    val at = Instant.ofEpochMilli(f.lastModified()).toString()
                    put("updated_at", at)
                    put("created_at", at)
                    put("metadata", buildJsonObject { put("size", f.length()) })
                })
            }
        })
    }

    private fun upload(ex: HttpExchange, account: Account, objectPath: String) {
        val file = objectFile(account, objectPath) ?: return storageError(ex, 403, "Unauthorized", "new row violates row-level security policy")
        if (!planOf(account.id).accountBackup) {
            return storageError(ex, 403, "Unauthorized", "Account backup isn't part of this plan")
        }
        if (file.exists() && ex.requestHeaders.getFirst("x-upsert") != "true") {
            return storageError(ex, 409, "Duplicate", "The resource already exists")
        }
        file.parentFile.mkdirs()
        val part = File(file.parentFile, file.name + ".part")
        part.outputStream().use { out -> ex.requestBody.copyTo(out) }
        if (!part.renameTo(file)) {
            file.delete()
            part.renameTo(file)
        }
        send(ex, 200, buildJsonObject { put("Key", "backups/$objectPath") })
    }

    private fun download(ex: HttpExchange, account: Account, objectPath: String) {
        val file = objectFile(account, objectPath)?.takeIf { it.isFile }
            ?: return storageError(ex, 404, "not_found", "Object not found")
        // Always application/zip, whereas Supabase Storage answers with the content type stored at
        // upload.
        ex.responseHeaders.add("Content-Type", "application/zip")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun delete(ex: HttpExchange, account: Account, b: JsonObject) {
        val removed = runCatching { b["prefixes"]!!.jsonArray }.getOrDefault(JsonArray(emptyList()))
            .mapNotNull { it.jsonPrimitive.contentOrNull }
            .filter { p -> objectFile(account, p)?.let { it.isFile && it.delete() } == true }
        send(ex, 200, buildJsonArray { removed.forEach { add(buildJsonObject { put("name", it) }) } })
    }

    // --- helpers ---

    private inline fun withUser(ex: HttpExchange, block: (Account) -> Unit) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val account = userOf(token) ?: return authError(ex, 401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired")
        block(account)
    }

    /** The account a signed, unexpired access token belongs to. */
    private fun userOf(token: String): Account? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { JSON.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (exp * 1000 <= System.currentTimeMillis()) return null
        return synchronized(lock) { accounts[claims.str("sub")] }
    }

    private fun session(account: Account): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val exp = now + accessTtlSeconds
        // No aud claim is set, unlike Supabase Auth's access tokens, which carry aud
        // "authenticated".
        val payload = buildJsonObject {
            put("sub", account.id)
            put("email", account.email)
            put("role", "authenticated")
            put("iat", now)
            put("exp", exp)
        }
        val unsigned = b64(HEADER) + "." + b64(payload.toString())
        val refresh = randomToken()
        synchronized(lock) { refreshTokens[refresh] = account.id }
        return buildJsonObject {
            put("access_token", "$unsigned.${sign(unsigned)}")
            put("token_type", "bearer")
            put("expires_in", accessTtlSeconds)
            put("expires_at", exp)
            put("refresh_token", refresh)
            put("user", userJson(account))
        }
    }

    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id)
        put("email", a.email)
        put("user_metadata", buildJsonObject {
            put("display_name", a.displayName)
            put("education", a.education)
        })
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.toByteArray()))
    }

    private fun hash(password: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(secret + password.toByteArray()))

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    /** Called under [lock]. */
    private fun save() {
        val o = buildJsonObject {
            put("secret", Base64.getEncoder().encodeToString(secret))
            put("accounts", buildJsonArray {
                accounts.values.forEach { a ->
                    add(buildJsonObject {
                        put("id", a.id); put("email", a.email); put("password", a.passwordHash)
                        put("display_name", a.displayName); put("education", a.education)
                    })
                }
            })
            put("keys", JsonObject(keys.mapValues { JsonPrimitive(it.value) }))
        }
        File(dataDir, "accounts.json").writeText(o.toString())
    }

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { JSON.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrDefault(JsonObject(emptyMap()))

    private fun authError(ex: HttpExchange, code: Int, error: String, message: String) =
        send(ex, code, buildJsonObject { put("code", code); put("error_code", error); put("msg", message) })

    private fun storageError(ex: HttpExchange, code: Int, error: String, message: String) =
        send(ex, code, buildJsonObject { put("statusCode", code.toString()); put("error", error); put("message", message) })

    private fun send(ex: HttpExchange, code: Int, body: JsonElement?) {
        if (body == null) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        const val HEADER = """{"alg":"HS256","typ":"JWT"}"""

        fun JsonObject.str(name: String): String? = runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
    }
}

/** `[port] [data folder] [anon key]`: serves on 127.0.0.1 until stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val dir = File(args.getOrNull(1) ?: "account-data")
    val server = AccountServer(port, dir, args.getOrNull(2) ?: "local-anon-key").start()
    println("[account server] ${server.url}  anon key: ${server.anonKey}  data: ${dir.absolutePath}")
    println("[account server] set Settings → Developer options → account service URL and key to these.")
}
