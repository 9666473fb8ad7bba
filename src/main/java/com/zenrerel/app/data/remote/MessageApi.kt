/*
 * Wraps the message, conversation and notification endpoints as thin calls to ApiClient that hold
 * no state; each method builds a path, plus a JSON body for POSTs, and passes the caller's
 * callback on. List endpoints go through callArray and turn a successful array into DTOs through
 * the matching listOf factory, so a failure reaches the caller unchanged. The other endpoints hand
 * back the raw JSONObject result.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.ConversationDto
import com.zenrerel.app.data.remote.dto.MessageDto
import com.zenrerel.app.data.remote.dto.NotificationDto
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 消息 / 会话 / 通知 API。
 *   * GET  message/conversations —— 我的会话列表
 *   * GET  message/unread        —— 未读数
 *   * POST message/conv_create   —— 建会话
 *   * POST message/send          —— 发消息
 *   * GET  message/history       —— 会话历史
 *   * GET  message/notifications —— 通知查询
 *   * POST message/notif_read    —— 标记单条已读
 *   * POST message/notif_read_all —— 全部标记已读
 */
object MessageApi {

    // ===== 会话 =====

    /** 我的会话列表. */
    fun conversations(cb: (Result<List<ConversationDto>>) -> Unit) {
        ApiClient.callArray("GET", "message/conversations", cb = { r ->
            cb(r.map { ConversationDto.listOf(it) })
        })
    }

    /** 未读数. */
    fun unread(cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("GET", "message/unread", cb = cb)
    }

    /** 建会话. members=成员 user_id 列表, name 为空则不发送. */
    fun convCreate(type: String, memberIds: List<Int>, name: String? = null,
                      cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "message/conv_create", JSONObject().apply {
            put("type", type)
            // Member ids are sent as a JSON array of numbers, for example listOf(3, 7) becomes
            // [3,7].
            put("members", JSONArray(memberIds))
            // A null, empty or whitespace-only name leaves the key out instead of sending an empty
            // string.
            if (!name.isNullOrBlank()) put("name", name)
        }, cb = cb)
    }

    // ===== 消息 =====

    /** 发消息. reply_to = 回复某条消息的 id, 仅在 > 0 时发送. */
    fun send(conversationId: Int, content: String, msgType: String = "text",
                attachmentUrl: String? = null, replyTo: Int? = null,
                cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "message/send", JSONObject().apply {
            put("conversation_id", conversationId)
            put("content", content)
            put("msg_type", msgType)
            // A null attachment leaves the key out entirely.
            if (attachmentUrl != null) put("attachment_url", attachmentUrl)
            // Null, zero and negative ids all leave reply_to out, so replyTo = 0 sends a plain
            // message.
            if (replyTo != null && replyTo > 0) put("reply_to", replyTo)
        }, cb = cb)
    }

    /** 会话历史. */
    fun history(conversationId: Int, limit: Int = 50,
                  cb: (Result<List<MessageDto>>) -> Unit) {
        // Both query values are Ints, so they are put into the path without URL encoding.
        ApiClient.callArray("GET",
            "message/history?conversation_id=$conversationId&limit=$limit",
            cb = { r -> cb(r.map { MessageDto.listOf(it) }) })
    }

    // ===== 通知 =====

    /** 通知查询. type: 传入则按类型筛选, 空 = 全部. */
    fun notifications(type: String? = null, cb: (Result<List<NotificationDto>>) -> Unit) {
        // The type is URL-encoded because it is free text, so "a b" becomes "?type=a+b". A null or
        // blank type sends no query string and asks for every notification.
        val qs = if (!type.isNullOrBlank()) "?type=${URLEncoder.encode(type, "UTF-8")}" else ""
        ApiClient.callArray("GET", "message/notifications$qs", cb = { r ->
            cb(r.map { NotificationDto.listOf(it) })
        })
    }

    /** 标记单条通知已读. */
    fun notifRead(id: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "message/notif_read",
            JSONObject().apply { put("id", id) }, cb = cb)
    }

    /** 全部通知标记已读. */
    fun notifReadAll(cb: (Result<JSONObject?>) -> Unit) {
        // Even with no parameters, the POST carries an empty JSON object as its body.
        ApiClient.call("POST", "message/notif_read_all", JSONObject(), cb = cb)
    }
}
