/*
 * Parses inbox list entries from JSON, singly or a whole array in order, filling absent fields
 * with defaults.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class InboxItemDto(
    val kind: String,
    val key: String?,
    val deviceId: Int,
    val name: String,
    val status: String,
    val last: String,
    val time: String?,
    val unread: Int,
    val total: Int
) {
    companion object {
        fun from(j: JSONObject): InboxItemDto = InboxItemDto(
            kind = j.optString("kind"),
            key = j.optString("key"),
            deviceId = j.optInt("device_id", 0),
            name = j.optString("name"),
            status = j.optString("status", "offline"),
            last = j.optString("last", "暂无消息"),
            time = j.optString("time"),
            unread = j.optInt("unread", 0),
            total = j.optInt("total", 0)
        )

        fun listOf(arr: JSONArray?): List<InboxItemDto> {
            if (arr == null) return emptyList()
            return buildList(arr.length()) {
                // getJSONObject throws on any non-object element, so one bad entry fails the whole
                // list.
                for (i in 0 until arr.length()) add(from(arr.getJSONObject(i)))
            }
        }
    }
}
