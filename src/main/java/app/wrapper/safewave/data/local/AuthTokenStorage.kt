/*
 * Keeps the login session, auth token and PHP session cookie in an encrypted SharedPreferences
 * file. The key and the file are created lazily, so the first access does the Keystore work.
 * saveSession stores the whole session as JSON plus separate copies of its fields. getSession
 * reads only the JSON, while getAuthToken reads the separate token key, and clearSession removes
 * every key the class writes.
 */
package app.wrapper.safewave.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import app.wrapper.safewave.data.model.SessionData

/**
 * Secure storage for authentication tokens using EncryptedSharedPreferences
 * Tokens are encrypted using Android Keystore
 */
class AuthTokenStorage(
    private val context: Context
) {
    /**
     * Creates or loads a master key in Android Keystore with the AES256_GCM scheme; lazy delays
     * this until encryptedPrefs is first used.
     */
    private val masterKey: MasterKey by lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    /**
     * Preference names are encrypted with AES256_SIV, which is deterministic so lookups by name
     * still work; values use AES256_GCM.
     */
    private val encryptedPrefs: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            "safewave_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_PHPSESSID = "phpsessid"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_SESSION_DATA = "session_data"
    }

    /**
     * Save complete session data
     */
    fun saveSession(sessionData: SessionData) {
        // The androidx edit extension applies changes asynchronously by default, and all five
        // writes go into one apply.
        encryptedPrefs.edit {
            putString(KEY_SESSION_DATA, sessionData.toJson())
            putString(KEY_AUTH_TOKEN, sessionData.token)
            putString(KEY_USER_ID, sessionData.userId)
            putString(KEY_USER_EMAIL, sessionData.email)
            putString(KEY_USER_NAME, sessionData.userName)
        }
    }

    /**
     * Get stored session data
     */
    fun getSession(): SessionData? {
        val json = encryptedPrefs.getString(KEY_SESSION_DATA, null)
        return json?.let { SessionData.fromJson(it) }
    }

    /**
     * Get auth token only
     */
    fun getAuthToken(): String? {
        return encryptedPrefs.getString(KEY_AUTH_TOKEN, null)
    }

    /**
     * Save PHPSESSID session cookie
     */
    fun savePhpsessid(phpsessid: String) {
        encryptedPrefs.edit {
            putString(KEY_PHPSESSID, phpsessid)
        }
    }

    /**
     * Get stored PHPSESSID
     */
    fun getPhpsessid(): String? {
        return encryptedPrefs.getString(KEY_PHPSESSID, null)
    }

    /**
     * Save just the auth token
     */
    fun saveAuthToken(token: String) {
        // Updates only the separate token key, so the JSON under KEY_SESSION_DATA keeps the old
        // token. getSession and getAuthToken can disagree until saveSession runs again.
        encryptedPrefs.edit {
            putString(KEY_AUTH_TOKEN, token)
        }
    }

    /**
     * Clear all stored credentials
     */
    fun clearSession() {
        // All six keys are removed in one edit; the master key and the preferences file remain.
        encryptedPrefs.edit {
            remove(KEY_SESSION_DATA)
            remove(KEY_AUTH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USER_EMAIL)
            remove(KEY_USER_NAME)
            remove(KEY_PHPSESSID)
        }
    }

}
