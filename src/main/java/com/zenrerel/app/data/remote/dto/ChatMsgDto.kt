/*
 * Turns chat message JSON objects, singly or as an array, into ChatMsgDto values using org.json
 * lookups that fall back to defaults on missing keys.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * 聊天消息对象。
 *  {id, from_id, to_id, mine, body, type, attach_url, meta, created_at, read_at}
 */
data class ChatMsgDto(
    val id: Int,
    val fromId: Int,
    val toId: Int,
    val mine: Boolean,
    val body: String,
    val type: String,      // 缺省为 text
    val attachUrl: String?,
    val meta: JSONObject?,
    val createdAt: String?,
    val readAt: String?
) {
    companion object {
        /**
         * Missing ints become 0 and mine becomes false; the strings use optString without a null
         * fallback, so an absent attach_url, created_at or read_at yields an empty string, not
         * null.
         */
        fun from(j: JSONObject): ChatMsgDto = ChatMsgDto(
            id        = j.optInt("id"),
            fromId    = j.optInt("from_id"),
            toId      = j.optInt("to_id"),
            mine      = j.optBoolean("mine", false),
            body      = j.optString("body"),
            type      = j.optString("type", "text"),
            attachUrl = j.optString("attach_url"),
            meta      = j.optJSONObject("meta"),
            createdAt = j.optString("created_at"),
            readAt    = j.optString("read_at")
        )
        /**
         * A null array gives an empty list; getJSONObject throws if an element is not an object.
         */
        fun listOf(arr: JSONArray?): List<ChatMsgDto> =
            arr?.let { List(it.length()) { i -> from(it.getJSONObject(i)) } } ?: emptyList()
    }
}
