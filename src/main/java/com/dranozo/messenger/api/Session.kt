/*
 * Keeps the signed-in user's token and profile fields in EncryptedSharedPreferences, with each
 * property reading or writing one key and saving it through apply(). init must run before any
 * property, isLoggedIn, store or clear is used, because every one of them goes through prefs.
 * store copies a User into these fields, and clear wipes them along with the in-memory
 * passwordHint. isTrustedUrl checks whether a URL's scheme, host and port match an entry of
 * SERVER_URLS.
 */
package com.dranozo.messenger.api

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.URI

/** Persists auth token + current user in encrypted storage. */
object Session {
    private const val PREFS = "tsmsg_secure"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_DISPLAY = "display_name"
    private const val KEY_COLOR = "avatar_color"
    private const val KEY_AVATAR_URL = "avatar_url"
    private const val KEY_CROP_X = "avatar_crop_x"
    private const val KEY_CROP_Y = "avatar_crop_y"
    private const val KEY_CROP_ZOOM = "avatar_crop_zoom"
    private const val KEY_ADMIN = "is_admin"

    // Trusted servers; the primary one comes first.
    val SERVER_URLS = listOf(
        "https://chat.example",
        "https://203.0.113.14:8445"
    )
    const val SERVER_URL = "https://chat.example"

    /** App server base URL (HTTPS). */
    val baseUrl: String get() = SERVER_URL

    /** Last password typed at auth (memory only). */
    @Volatile
    var passwordHint: String? = null

    /**
     * Assigned only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Using the application context keeps this object from holding an Activity; deterministic
     * AES256_SIV on key names lets lookups by name find the same encrypted key each time.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            app,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Reads null when absent; setting null makes putString remove the key.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /**
     * Reads 0 when nothing is stored.
     */
    var userId: Int
        get() = prefs.getInt(KEY_USER_ID, 0)
        set(value) = prefs.edit().putInt(KEY_USER_ID, value).apply()

    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var displayName: String
        get() = prefs.getString(KEY_DISPLAY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DISPLAY, value).apply()

    var avatarColor: String
        get() = prefs.getString(KEY_COLOR, "#3ba9c9") ?: ""
        set(value) = prefs.edit().putString(KEY_COLOR, value).apply()

    var avatarUrl: String
        get() = prefs.getString(KEY_AVATAR_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AVATAR_URL, value).apply()

    /**
     * Defaults to centre (0.5, 0.5) at zoom 1; the three floats are written in one edit so they
     * are saved together.
     */
    var avatarCrop: AvatarCrop
        get() = AvatarCrop(
            x = prefs.getFloat(KEY_CROP_X, 0.5f),
            y = prefs.getFloat(KEY_CROP_Y, 0.5f),
            zoom = prefs.getFloat(KEY_CROP_ZOOM, 1f)
        )
        set(value) = prefs.edit()
            .putFloat(KEY_CROP_X, value.x)
            .putFloat(KEY_CROP_Y, value.y)
            .putFloat(KEY_CROP_ZOOM, value.zoom)
            .apply()

    var isAdmin: Boolean
        get() = prefs.getBoolean(KEY_ADMIN, false)
        set(value) = prefs.edit().putBoolean(KEY_ADMIN, value).apply()

    /**
     * Any non-blank stored token counts; nothing here checks whether the server still accepts it.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    fun store(user: User, newToken: String? = null) {
        // A null or blank newToken keeps the current token, so storing a refreshed profile does
        // not sign the user out.
        if (!newToken.isNullOrBlank()) token = newToken
        // Each setter below runs its own edit().apply(), so these fields are saved as separate
        // commits.
        userId = user.id
        username = user.username
        displayName = user.displayName
        avatarColor = user.avatarColor
        avatarUrl = user.avatarUrl
        avatarCrop = user.avatarCrop
        isAdmin = user.isAdmin
    }

    fun clear() {
        passwordHint = null
        // Removes every key, including the token, so isLoggedIn returns false afterwards.
        prefs.edit().clear().apply()
    }

    fun isTrustedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val u = URI(url)
            SERVER_URLS.any { server ->
                val s = URI(server)
                s.scheme.equals(u.scheme, ignoreCase = true) &&
                    s.host.equals(u.host, ignoreCase = true) &&
                    effectivePort(s) == effectivePort(u)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun effectivePort(u: URI): Int = when {
        // URI reports -1 when the URL names no port.
        u.port != -1 -> u.port
        u.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }
}
