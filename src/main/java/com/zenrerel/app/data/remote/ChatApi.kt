/*
 * Calls the chat endpoints for the conversation list, paged history, sending, the unread count and
 * marking a peer as read. Every request is a POST through ApiClient, and the result is mapped
 * before it reaches the callback.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.ChatConvDto
import com.zenrerel.app.data.remote.dto.ChatMsgDto
import org.json.JSONArray
import org.json.JSONObject

object ChatApi {

    fun convs(cb: (Result<List<ChatConvDto>>) -> Unit) =
        ApiClient.callArray("POST", "chat/convs", JSONObject()) { r ->
            cb(r.map { ChatConvDto.listOf(it as JSONArray) })
        }

    fun history(peerId: Int, beforeId: Int = 0, limit: Int = 50,
                cb: (Result<Pair<List<ChatMsgDto>, Boolean>>) -> Unit) {
        // before_id is sent only when positive, so the default of 0 leaves it out of the request
        // entirely.
        val j = JSONObject().apply { put("peer_id", peerId); put("limit", limit); if (beforeId > 0) put("before_id", beforeId) }
        ApiClient.call("POST", "chat/history", j) { r ->
            cb(r.map {
                // has_more falls back to false when the payload is null or lacks the key. The
                // possibly null list is passed to ChatMsgDto.listOf as it is.
                ChatMsgDto.listOf(it?.optJSONArray("list")) to (it?.optBoolean("has_more", false) ?: false)
            })
        }
    }

    fun send(peerId: Int, type: String, body: String? = null, attachUrl: String? = null,
             meta: JSONObject? = null, cb: (Result<JSONObject?>) -> Unit) {
        val j = JSONObject().apply {
            put("to_user_id", peerId)
            put("type", type)
            // A null or blank body or attach_url is omitted, so an attachment-only message carries
            // no body key.
            if (!body.isNullOrBlank()) put("body", body)
            if (!attachUrl.isNullOrBlank()) put("attach_url", attachUrl)
            if (meta != null) put("meta", meta)
        }
        ApiClient.call("POST", "chat/send", j, cb = cb)
    }

    /**
     * The count falls back to 0 when the payload is null or has no unread field.
     */
    fun unread(cb: (Result<Int>) -> Unit) =
        ApiClient.call("POST", "chat/unread", JSONObject()) { r ->
            cb(r.map { it?.optInt("unread", 0) ?: 0 })
        }

    fun read(peerId: Int, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "chat/read", JSONObject().put("peer_id", peerId), cb = cb)
}
