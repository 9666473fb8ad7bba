/*
 * Maps discovery-room JSON objects, singly or as an array, into immutable room records, with
 * missing numeric keys falling back to defaults.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class DiscoverRoomDto(
    val id: Int,
    val roomCode: String,
    val name: String,
    val members: Int,
    val max: Int,
    val isHost: Boolean,
    val hostName: String?,
    val createdAt: String?
) {
    companion object {
        fun from(j: JSONObject) = DiscoverRoomDto(
            id = j.optInt("id"),
            roomCode = j.optString("room_code"),
            name = j.optString("name"),
            members = j.optInt("members", 0),
            max = j.optInt("max_members", j.optInt("max", 4)),
            isHost = j.optInt("is_host", 0) == 1,
            hostName = j.optString("host_name"),
            createdAt = j.optString("created_at")
        )

        fun listOf(arr: JSONArray?): List<DiscoverRoomDto> {
            // A null array yields an empty list, not an error.
            if (arr == null) return emptyList()
            return buildList(arr.length()) {
                for (i in 0 until arr.length()) add(from(arr.getJSONObject(i)))
            }
        }
    }
}
