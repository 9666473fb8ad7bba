/*
 * Maps a device JSON object that may be null into a MeetingDeviceDto, reading the backend's
 * snake_case fields.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

/**
 * 设备。后端原始字段：
 * id / device_id / name / status / firmware_version / owner_id
 */
data class MeetingDeviceDto(
    val id: Int,
    val deviceId: String,
    val name: String,
    val status: String,
    val firmwareVersion: String?,
    val ownerId: Int,
) {
    companion object {
        /**
         * A null object gives null through the safe call instead of throwing. A device with no
         * status field reads as offline, and missing ids read as 0.
         */
        fun from(j: JSONObject?): MeetingDeviceDto? = j?.run {
            MeetingDeviceDto(
                id = optInt("id"),
                deviceId = optString("device_id"),
                name = optString("name"),
                status = optString("status", "offline"),
                firmwareVersion = optString("firmware_version"),
                ownerId = optInt("owner_id"),
            )
        }
    }
}
