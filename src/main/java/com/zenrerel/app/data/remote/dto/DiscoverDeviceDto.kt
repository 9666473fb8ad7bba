/*
 * Builds device entries from backend JSON: from reads each field with a lenient default, and
 * listOf runs it over every array element in order.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * 同好发现 - 设备条目
 * 对应后端返回项：
 *   { id, device_id, name, status, online, mine, owner_name, last_at }
 */
data class DiscoverDeviceDto(
    val id: Int,
    val deviceId: String,
    val name: String,
    val status: String,
    val online: Boolean,
    val mine: Boolean,
    val ownerName: String?,
    val lastAt: String?
) {
    companion object {
        fun from(j: JSONObject): DiscoverDeviceDto = DiscoverDeviceDto(
            id = j.optInt("id"),
            deviceId = j.optString("device_id"),
            name = j.optString("name"),
            status = j.optString("status", "offline"),
            online = j.optInt("online", 0) == 1,
            mine = j.optInt("mine", 0) == 1,
            ownerName = j.optString("owner_name"),
            lastAt = j.optString("last_at")
        )

        fun listOf(arr: JSONArray?): List<DiscoverDeviceDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
