/*
 * Builds notification records from server JSON, accepting alternate key names so payloads of
 * different shapes map onto the same fields.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class NotificationDto(
    val id: Int,
    val type: String?,
    val title: String?,
    val body: String?,
    val read: Boolean,
    val createdAt: String?
) {
    companion object {
        /**
         * A blank title or body falls back to content and then to null; read is true when is_read
         * or read equals 1, or when read is boolean true.
         */
        fun from(j: JSONObject) = NotificationDto(
            id = j.optInt("id"),
            type = j.optString("type"),
            title = j.optString("title").ifBlank { j.optString("content") }.ifBlank { null },
            body = j.optString("body").ifBlank { j.optString("content") }.ifBlank { null },
            read = j.optInt("is_read", 0) == 1 || j.optInt("read", 0) == 1 || j.optBoolean("read", false),
            createdAt = j.optString("created_at")
        )
        fun listOf(arr: JSONArray?): List<NotificationDto> =
            if (arr == null) emptyList()
            else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
