/*
 * Maps a room object from a JSON response onto MineRoomDto, or a JSON array onto a list, with
 * defaults for absent keys.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class MineRoomDto(
    val id: Int,
    val roomCode: String,
    val name: String?,
    val status: String,
    val deviceId: Int?,
    val createdAt: String?,
    val controlState: String,
    val role: String,
    val deviceName: String?,
    val deviceCode: String?
) {
    companion object {
        fun from(j: JSONObject): MineRoomDto = MineRoomDto(
            id = j.optInt("id"),
            roomCode = j.optString("room_code"),
            name = j.optString("name"),
            status = j.optString("status", "active"),
            deviceId = if (j.isNull("device_id")) null else j.optInt("device_id"),
            createdAt = j.optString("created_at"),
            controlState = j.optString("control_state", "idle"),
            role = j.optString("role", "guest"),
            deviceName = j.optString("device_name"),
            deviceCode = j.optString("device_code")
        )
        fun listOf(arr: JSONArray?): List<MineRoomDto> =
            if (arr == null) emptyList() else List(arr.length()) { from(arr.getJSONObject(it)) }
    }
}
