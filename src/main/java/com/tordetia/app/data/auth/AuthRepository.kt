package com.tordetia.app.data.auth

import com.tordetia.app.data.settings.SettingsRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sign-in, sign-up, session refresh, password reset and account deletion against the Tordetia
 * account service (the Supabase project in Settings), sent with the `apikey` header like
 * PlanRepository and CloudBackup. Calls never throw: failures come back as [AuthResult.Error] or
 * a failed [Result].
 */
class AuthRepository(private val settings: SettingsRepository) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun login(email: String, password: String): AuthResult =
        session("/auth/v1/token?grant_type=password", buildJsonObject {
            put("email", email.trim())
            put("password", password)
        })

    /** Creates the account; [displayName] and [education] go into the account's metadata. */
    suspend fun register(email: String, password: String, displayName: String, education: String): AuthResult =
        session("/auth/v1/signup", buildJsonObject {
            put("email", email.trim())
            put("password", password)
            put("data", buildJsonObject {
                put("display_name", displayName)
                put("education", education)
            })
        })

    /** Trades a refresh token for a new session; the service rotates the refresh token. */
    suspend fun refreshSession(refreshToken: String): AuthResult =
        session("/auth/v1/token?grant_type=refresh_token", buildJsonObject { put("refresh_token", refreshToken) })

    /** Asks the service to email a 6-digit password-reset code. */
    suspend fun requestPasswordReset(email: String): Result<Unit> =
        call("/auth/v1/recover", buildJsonObject { put("email", email.trim()) }, token = null).map { }

    /** Checks the reset code, then sets [newPassword] with the session the code opens. */
    suspend fun verifyOtpAndSetPassword(email: String, code: String, newPassword: String): AuthResult {
        val verified = session("/auth/v1/verify", buildJsonObject {
            put("type", "recovery")
            put("email", email.trim())
            put("token", code.trim())
        })
        if (verified !is AuthResult.Success) return verified
        return call("/auth/v1/user", buildJsonObject { put("password", newPassword) }, verified.token, method = "PUT")
            .fold(onSuccess = { verified }, onFailure = { AuthResult.Error(it.message ?: "Couldn't set the new password.", it is IOException) })
    }

    /** Deletes the signed-in account on the server. */
    suspend fun deleteAccount(token: String): Result<Unit> =
        call("/rest/v1/rpc/delete_account", JsonObject(emptyMap()), token).map { }

    /** Records a manual sign-in on this device. Best effort: a failure is ignored. */
    suspend fun logSignin(
        token: String,
        deviceId: String,
        deviceModel: String,
        osName: String?,
        appVersion: String?,
        country: String?,
    ) {
        call("/rest/v1/rpc/log_signin", buildJsonObject {
            put("p_device_id", deviceId)
            put("p_device_model", deviceModel)
            put("p_os_name", osName)
            put("p_app_version", appVersion)
            put("p_country", country)
        }, token)
    }

    // --- remote ---

    /** Posts [body] to an endpoint that answers with a session. */
    private suspend fun session(path: String, body: JsonObject): AuthResult =
        call(path, body, token = null).fold(
            onSuccess = { text -> parseSession(text) },
            onFailure = { AuthResult.Error(it.message ?: "Something went wrong — try again.", it is IOException) },
        )

    /** One call; the body text on success, or a failure with the service's message. */
    private suspend fun call(path: String, body: JsonObject, token: String?, method: String = "POST"): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val s = settings.settings.first()
                val url = s.supabaseUrl.trim().trimEnd('/')
                val anon = s.supabaseAnonKey.trim()
                // Refused locally: there is nowhere to send the call.
                if (url.isEmpty() || anon.isEmpty()) {
                    return@withContext Result.failure(IllegalStateException("Tordetia's server isn't configured."))
                }
                val request = Request.Builder()
                    .url(url + path)
                    .header("apikey", anon)
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                    .method(method, body.toString().toRequestBody(JSON_MEDIA))
                    .build()
                client.newCall(request).execute().use { res ->
                    val text = res.body?.string().orEmpty()
                    if (res.isSuccessful) Result.success(text)
                    else Result.failure(IllegalStateException(errorMessage(res.code, text)))
                }
            } catch (e: IOException) {
                Result.failure(IOException("Can't reach the Tordetia server — check your connection.", e))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    private fun parseSession(text: String): AuthResult {
        val o = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return AuthResult.Error("The Tordetia server sent an answer Tordetia couldn't read.")
        val token = o.str("access_token")
        val user = runCatching { o["user"]?.jsonObject }.getOrNull()
            // Sign-up with email confirmation on answers with the user alone.
            ?: o.takeIf { token == null && it.str("email") != null }
        if (token.isNullOrBlank()) {
            return if (user != null) AuthResult.Error("Check your email to confirm your account, then sign in.")
            else AuthResult.Error("The Tordetia server didn't start a session.")
        }
        val meta = runCatching { user?.get("user_metadata")?.jsonObject }.getOrNull()
        return AuthResult.Success(
            token = token,
            refreshToken = o.str("refresh_token").orEmpty(),
            user = AuthUser(
                email = user?.str("email").orEmpty(),
                displayName = meta?.str("display_name").orEmpty(),
                education = meta?.str("education").orEmpty(),
            ),
        )
    }

    private fun errorMessage(code: Int, text: String): String {
        val o = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
        val said = o?.let { it.str("msg") ?: it.str("error_description") ?: it.str("message") ?: it.str("error") }
        return said?.takeIf { it.isNotBlank() } ?: "The Tordetia server refused that (HTTP $code)."
    }

    private companion object {
        private val JSON = Json { ignoreUnknownKeys = true }
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** A missing, null or non-primitive field gives null rather than throwing. */
        private fun JsonObject.str(name: String): String? =
            runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
    }
}
