/*
 * Keeps the login session (tokens, expiry, user id and name) in a private SharedPreferences file,
 * each property reading and writing straight through to it. init must run before any property is
 * touched, because sp is lateinit and throws until set. Writes use apply(), so they are saved
 * asynchronously.
 */
package com.zenrerel.app.data.local

import android.content.Context
import android.content.SharedPreferences

object TokenStore {
    private lateinit var sp: SharedPreferences
    private const val PREF = "zenrerel_token"
    private const val K_ACCESS = "access_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_EXPIRES = "expires_in"
    private const val K_UID = "user_id"
    private const val K_NAME = "username"

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    var accessToken: String?
        get() = sp.getString(K_ACCESS, null)
        set(v) = sp.edit().putString(K_ACCESS, v).apply()

    var refreshToken: String?
        get() = sp.getString(K_REFRESH, null)
        set(v) = sp.edit().putString(K_REFRESH, v).apply()

    /**
     * Reads as 0 when never stored, as does userId below.
     */
    var expiresIn: Long
        get() = sp.getLong(K_EXPIRES, 0L)
        set(v) = sp.edit().putLong(K_EXPIRES, v).apply()

    var userId: Int
        get() = sp.getInt(K_UID, 0)
        set(v) = sp.edit().putInt(K_UID, v).apply()

    var username: String?
        get() = sp.getString(K_NAME, null)
        set(v) = sp.edit().putString(K_NAME, v).apply()

    /**
     * Only the access token is checked; a stored refresh token alone does not count as logged in.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()

    /**
     * Removes every key in the file, including userId and username.
     */
    fun clear() {
        sp.edit().clear().apply()
    }
}
