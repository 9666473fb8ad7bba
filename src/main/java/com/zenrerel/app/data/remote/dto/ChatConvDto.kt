/*
 * Turns the server's conversation-list JSON into ChatConvDto values, one per peer, through the
 * companion's from and listOf, and derives a name to show.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话列表里的一项：与某个好友之间最近的一条消息。
 */
data class ChatConvDto(
    val peerId: Int,
    val uuid: String?,
    val realName: String?,
    val username: String,
    val avatar: String?,
    val company: String?,
    val lastBody: String?,
    /** 最后一条消息的类型，缺省为 "text"。 */
    val lastType: String,
    val lastAt: String?,
    val unread: Int,
) {
    /**
     * Falls back from a blank realName to username, then to "好友"; for example realName "" and
     * username "amy" gives "amy".
     */
    val displayName: String
        get() = realName?.ifBlank { null } ?: username.ifBlank { "好友" }

    companion object {
        /**
         * Absent ints become 0 and absent strings empty, not null; lastType defaults to "text".
         */
        fun from(j: JSONObject): ChatConvDto = ChatConvDto(
            peerId = j.optInt("peer_id"),
            uuid = j.optString("uuid"),
            realName = j.optString("real_name"),
            username = j.optString("username"),
            avatar = j.optString("avatar"),
            company = j.optString("company"),
            lastBody = j.optString("last_body"),
            lastType = j.optString("last_type", "text"),
            lastAt = j.optString("last_at"),
            unread = j.optInt("unread", 0),
        )
        /**
         * A null array gives an empty list, otherwise one item per element in array order.
         */
        fun listOf(arr: JSONArray?): List<ChatConvDto> =
            if (arr == null) emptyList()
            else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
