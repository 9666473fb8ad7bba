/*
 * Parses a friend entry from a JSON object or array, with its counts and a nested device array
 * that is handed to OverviewLockedDto.listOf.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class OverviewFriendDto(
    val userId: Int,
    val username: String?,
    val name: String,
    val total: Int,
    val online: Int,
    val granted: Int,
    val devices: List<OverviewLockedDto>
) {
    companion object {
        fun from(j: JSONObject): OverviewFriendDto = OverviewFriendDto(
            userId = j.optInt("user_id"),
            username = j.optString("username", null),
            name = j.optString("name", j.optString("username", "用户${j.optInt("user_id")}")),
            total = j.optInt("total", 0),
            online = j.optInt("online", 0),
            granted = j.optInt("granted", 0),
            devices = OverviewLockedDto.listOf(j.optJSONArray("devices"))
        )
        fun listOf(arr: JSONArray?): List<OverviewFriendDto> =
            if (arr == null) emptyList() else List(arr.length()) { from(arr.getJSONObject(it)) }
    }
}
