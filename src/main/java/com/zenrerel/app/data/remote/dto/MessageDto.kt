/*
 * Maps server JSON for a chat message into a data class, one object or a whole array at a time,
 * using org.json opt getters so missing numeric keys read as 0.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class MessageDto(
    val id: Int,
    val conversationId: Int,
    val senderId: Int,
    val msgType: String,
    val content: String?,
    val attachmentUrl: String?,
    val replyTo: Int?,
    val createdAt: String?,
    val senderName: String?
) {
    companion object {
        /**
         * A missing msg_type becomes text, and a missing reply_to gives 0 rather than null.
         */
        fun from(j: JSONObject) = MessageDto(
            id = j.optInt("id"),
            conversationId = j.optInt("conversation_id"),
            senderId = j.optInt("sender_id"),
            msgType = j.optString("msg_type", "text"),
            content = j.optString("content"),
            attachmentUrl = j.optString("attachment_url"),
            replyTo = j.optInt("reply_to", 0),
            createdAt = j.optString("created_at"),
            senderName = j.optString("sender_name")
        )

        /**
         * A null array gives an empty list, and any element that is not a JSON object makes
         * getJSONObject throw.
         */
        fun listOf(arr: JSONArray?): List<MessageDto> =
            if (arr == null) emptyList()
            else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
