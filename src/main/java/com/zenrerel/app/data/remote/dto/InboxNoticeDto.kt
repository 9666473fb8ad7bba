/*
 * Turns inbox notice JSON objects into InboxNoticeDto values, singly or as a list. Missing fields
 * fall back to org.json defaults: 0, empty text or false.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class InboxNoticeDto(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val at: String?,
) {
    companion object {
        fun from(j: JSONObject) = InboxNoticeDto(
            id = j.optInt("id"),
            type = j.optString("type"),
            title = j.optString("title"),
            body = j.optString("body"),
            read = j.optBoolean("read", false),
            at = j.optString("at"),
        )

        /**
         * A null array gives an empty list. Otherwise elements are parsed in index order, and a
         * non-object element makes getJSONObject throw, failing the whole list.
         */
        fun listOf(arr: JSONArray?): List<InboxNoticeDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
