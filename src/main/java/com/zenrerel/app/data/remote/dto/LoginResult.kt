/*
 * Builds a LoginResult from a token response, or returns null when the object is null. Missing
 * tokens become empty strings, a missing expires_in becomes 0, and the user object goes to
 * UserDto.from.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

data class LoginResult(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val user: UserDto?
) {
    companion object {
        fun from(j: JSONObject?): LoginResult? {
            if (j == null) return null
            return LoginResult(
                accessToken = j.optString("access_token"),
                refreshToken = j.optString("refresh_token"),
                expiresIn = j.optLong("expires_in", 0L),
                user = UserDto.from(j.optJSONObject("user"))
            )
        }
    }
}
