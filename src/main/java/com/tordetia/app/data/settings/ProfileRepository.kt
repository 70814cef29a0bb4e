/*
 * Keeps the display name, avatar, auth tokens, email, education and onboarding flag in one
 * preferences DataStore, fetched lazily from PreferenceStores on first use. The profile flow
 * rebuilds a UserProfile from every stored snapshot, so each edit below reaches collectors. Every
 * writer is a suspend function that runs one atomic edit; clearAuth drops only auth fields, while
 * wipeAll empties the whole store.
 */
package com.tordetia.app.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.tordetia.app.platform.PreferenceStores
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val profileDataStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_profile") }

/**
 * Local profile, auth and onboarding state, persisted in the profile
 * DataStore.
 */
class ProfileRepository {

	/**
	 * Absent keys map to blank strings, DEFAULT_AVATAR and onboarding false, so an empty store
	 * yields a fresh, un-onboarded profile.
	 */
	val profile: Flow<UserProfile> = profileDataStore.data.map { prefs ->
		UserProfile(
			prefs[KEY_NAME].orEmpty(),
			prefs[KEY_AVATAR] ?: DEFAULT_AVATAR,
			prefs[KEY_EMAIL].orEmpty(),
			prefs[KEY_EDUCATION].orEmpty(),
			prefs[KEY_AUTH_TOKEN].orEmpty(),
			prefs[KEY_REFRESH_TOKEN].orEmpty(),
			prefs[KEY_ONBOARDED] ?: false,
		)
	}

	suspend fun saveProfile(displayName: String, avatar: String) {
		profileDataStore.edit {
			it[KEY_NAME] = displayName.trim()
			// A blank or whitespace-only avatar falls back to DEFAULT_AVATAR; for example " "
			// stores the fox.
			it[KEY_AVATAR] = avatar.ifBlank { DEFAULT_AVATAR }
		}
	}

	suspend fun completeOnboarding(displayName: String, avatar: String) {
		profileDataStore.edit {
			it[KEY_NAME] = displayName.trim()
			it[KEY_AVATAR] = avatar.ifBlank { DEFAULT_AVATAR }
			// Name, avatar and flag change in one edit, so collectors never see onboarding
			// complete without the name being written.
			it[KEY_ONBOARDED] = true
		}
	}

	suspend fun saveAuth(
		token: String,
		refreshToken: String,
		email: String,
		displayName: String,
		education: String
	) {
		profileDataStore.edit {
			it[KEY_AUTH_TOKEN] = token
			// A blank refresh token leaves the stored one in place rather than erasing it.
			if (refreshToken.isNotBlank()) it[KEY_REFRESH_TOKEN] = refreshToken
			it[KEY_EMAIL] = email
			// A blank name keeps the stored one.
			it[KEY_NAME] = displayName.trim().ifBlank { it[KEY_NAME].orEmpty() }
			it[KEY_EDUCATION] = education
		}
	}

	/** Stores the access token and, when not blank, the refresh token. */
	suspend fun saveTokens(token: String, refreshToken: String) {
		profileDataStore.edit {
			it[KEY_AUTH_TOKEN] = token
			if (refreshToken.isNotBlank()) it[KEY_REFRESH_TOKEN] = refreshToken
		}
	}

	/**
	 * Name, avatar and onboarding flag survive this, so the profile afterwards keeps its identity
	 * but reads blank tokens, email and education.
	 */
	suspend fun clearAuth() {
		profileDataStore.edit {
			it.remove(KEY_AUTH_TOKEN)
			it.remove(KEY_REFRESH_TOKEN)
			it.remove(KEY_EMAIL)
			it.remove(KEY_EDUCATION)
		}
	}

	/** Clears every stored preference. */
	suspend fun wipeAll() {
		profileDataStore.edit { it.clear() }
	}

	companion object {
		const val DEFAULT_AVATAR = "🦊"

		/**
		 * DEFAULT_AVATAR is the first entry, so the stored default is always one of these choices.
		 */
		val AVATARS = listOf(
			"🦊", "🐼", "🦉", "🐙", "🦄", "🐝",
			"🐯", "🐧", "🦋", "🌟", "🚀", "🎨"
		)

		private val KEY_NAME = stringPreferencesKey("display_name")
		private val KEY_AVATAR = stringPreferencesKey("avatar")

		// ── auth state ──
		private val KEY_EMAIL = stringPreferencesKey("email")
		private val KEY_EDUCATION = stringPreferencesKey("education")

		private val KEY_AUTH_TOKEN = stringPreferencesKey("auth_token")

		// ── auth & onboarding state ─────────────────────────────
		private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
		private val KEY_ONBOARDED = booleanPreferencesKey("onboarding_complete")
	}
}
