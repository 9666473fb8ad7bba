/*
 * Maps a JSON object, or each object in a JSON array, to OverviewLockedDto, with defaults for
 * absent keys.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class OverviewLockedDto(
    val id: Int,
    val deviceId: String,
    val name: String,
    val status: String,
    val granted: Int,
    val lastOnlineAt: String?
) {
    companion object {
        /**
         * Absent keys give status "offline", granted and id 0, and lastOnlineAt null.
         */
        fun from(j: JSONObject): OverviewLockedDto = OverviewLockedDto(
            id = j.optInt("id"),
            deviceId = j.optString("device_id"),
            name = j.optString("name"),
            status = j.optString("status", "offline"),
            granted = j.optInt("granted", 0),
            lastOnlineAt = j.optString("last_online_at", null)
        )

        /**
         * A null array yields an empty list, and an element that is not an object makes
         * getJSONObject throw.
         */
        fun listOf(arr: JSONArray?): List<OverviewLockedDto> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
