/*
 * Builds ConversationDto values from JSON, either from a single object or from a whole array
 * through the companion helpers.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class ConversationDto(
    val id: Int,
    val uuid: String?,
    val type: String,
    val name: String?,
    val creatorId: Int?,
    val lastMessage: String?,
    val lastMessageAt: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val joined: Int,
    val unread: Int
) {
    companion object {
        /**
         * Missing keys fall back to defaults: type becomes "single", joined becomes 1, unread
         * becomes 0, and id and creatorId become 0.
         */
        fun from(j: JSONObject) = ConversationDto(
            id = j.optInt("id"),
            uuid = j.optString("uuid"),
            type = j.optString("type", "single"),
            name = j.optString("name"),
            creatorId = j.optInt("creator_id", 0),
            lastMessage = j.optString("last_message"),
            lastMessageAt = j.optString("last_message_at"),
            createdAt = j.optString("created_at"),
            updatedAt = j.optString("updated_at"),
            joined = j.optInt("joined", 1),
            unread = j.optInt("unread", 0)
        )
        /**
         * A null array yields an empty list, and any element that is not a JSON object makes
         * getJSONObject throw JSONException.
         */
        fun listOf(arr: JSONArray?) = if (arr == null) emptyList() else
            (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
