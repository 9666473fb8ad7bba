/*
 * Builds meeting chat messages from server JSON objects and arrays. The fallback defaults in the
 * parser feed the displayName rule.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * Message fields use the server's snake_case keys; kind and type both default to "text" when
 * absent.
 */
data class MeetingMsgDto(
    val id: Int,
    val userId: Int,
    val kind: String,
    val type: String,
    val body: String,
    val attachUrl: String?,
    val meta: JSONObject?,
    val createdAt: String?,
    val username: String?,
    val realName: String?,
    val avatar: String?
) {
    companion object {
        /**
         * optString returns an empty string for a missing key, so the nullable string fields are
         * non-null when built here.
         */
        fun from(j: JSONObject) = MeetingMsgDto(
            id = j.optInt("id"),
            userId = j.optInt("user_id"),
            kind = j.optString("kind", "text"),
            type = j.optString("type", "text"),
            body = j.optString("body"),
            attachUrl = j.optString("attach_url"),
            meta = j.optJSONObject("meta"),
            createdAt = j.optString("created_at"),
            username = j.optString("username"),
            realName = j.optString("real_name"),
            avatar = j.optString("avatar")
        )

        /**
         * A null array gives an empty list rather than an error.
         */
        fun listOf(arr: JSONArray?): List<MeetingMsgDto> {
            if (arr == null) return emptyList()
            // getJSONObject throws JSONException if any element is not an object, which aborts the
            // whole list.
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }

    // Non-blank real name, else username, else a generic "member" label
    val displayName: String
        get() = realName?.takeIf { it.isNotBlank() } ?: username?.takeIf { it.isNotBlank() } ?: "成员"
}
