/*
 * Maps a user JSON object to UserDto, passing null input through as null and keeping role null
 * when its key is absent.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

data class UserDto(
    val id: Int,
    val username: String,
    val role: String?
) {
    companion object {
        fun from(j: JSONObject?): UserDto? = j?.let {
            UserDto(
                id = it.optInt("id"),
                username = it.optString("username"),
                role = it.optString("role", null)
            )
        }
    }
}
