/*
 * Parses a meeting room's JSON into a record, filling defaults for missing fields.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

data class MeetingRoomDto(
    val id: Int,
    val roomCode: String,
    val name: String?,
    val status: String,
    val maxMembers: Int,
    val hostId: Int,
    val deviceId: Int?,
    val createdAt: String?
) {
    companion object {
        /**
         * A missing status becomes "active" and a missing max_members becomes 4.
         */
        fun from(j: JSONObject) = MeetingRoomDto(
            id = j.optInt("id"),
            roomCode = j.optString("room_code"),
            name = j.optString("name"),
            status = j.optString("status", "active"),
            maxMembers = j.optInt("max_members", 4),
            hostId = j.optInt("host_id"),
            deviceId = if (j.isNull("device_id")) null else j.optInt("device_id", 0),
            createdAt = j.optString("created_at")
        )
    }
}
