/*
 * Builds a user profile from a possibly null JSON object by reading snake_case keys into fields
 * and collecting the roles array into a string list; a null object gives a null profile.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/** 用户档案 DTO。 */
data class ProfileDto(
    val id: Int,
    val uuid: String?,
    val username: String,
    val email: String?,
    val phone: String?,
    val realName: String?,
    val avatar: String?,
    val company: String?,
    val country: String?,
    val language: String?,
    val bio: String?,
    val roles: List<String>,
    val createdAt: String?,
    val lastLoginAt: String?,
) {
    companion object {
        fun from(j: JSONObject?): ProfileDto? {
            val o = j ?: return null
            val rolesArr = o.opt("roles")
            // Only a real JSONArray counts here: a missing key, a JSON null or a plain string
            // under roles gives an empty list, so roles is never null.
            val roles = when (rolesArr) {
                is JSONArray -> (0 until rolesArr.length()).map { rolesArr.getString(it) }
                else -> emptyList()
            }
            // Absent text keys become empty strings rather than null, and a missing id becomes 0.
            return ProfileDto(
                id = o.optInt("id"),
                uuid = o.optString("uuid"),
                username = o.optString("username"),
                email = o.optString("email"),
                phone = o.optString("phone"),
                realName = o.optString("real_name"),
                avatar = o.optString("avatar"),
                company = o.optString("company"),
                country = o.optString("country"),
                language = o.optString("language"),
                bio = o.optString("bio"),
                roles = roles,
                createdAt = o.optString("created_at"),
                lastLoginAt = o.optString("last_login_at"),
            )
        }
    }
}
