/*
 * Builds one inbox thread's detail, its header fields plus the notice list parsed by
 * InboxNoticeDto.listOf, from a JSON object.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

data class InboxDetailDto(
    val scope: String,
    val deviceId: Int,
    val name: String,
    val status: String,
    val total: Int,
    val items: List<InboxNoticeDto>
) {
    companion object {
        fun from(j: JSONObject?): InboxDetailDto {
            // With no object, falls back to an empty system-scope thread: device 0, status
            // offline, total 0, fixed name.
            if (j == null) return InboxDetailDto("system", 0, "系统通知", "offline", 0, emptyList())
            return InboxDetailDto(
                scope = j.optString("scope", "system"),
                deviceId = j.optInt("device_id", 0),
                name = j.optString("name"),
                status = j.optString("status", "offline"),
                total = j.optInt("total", 0),
                items = InboxNoticeDto.listOf(j.optJSONArray("items"))
            )
        }
    }
}
