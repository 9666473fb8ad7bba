/*
 * Builds DeviceDto values from device JSON objects, singly or from an array, and passes each
 * device's pins array to PinDto.listOf to fill its pins list.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/** 单条设备对象 */
data class DeviceDto(
    val id: Int,
    val deviceId: String,
    val name: String,
    val status: String,         // 缺省为 offline
    val provisionStatus: String?,
    val firmwareVersion: String?,
    val lastOnlineAt: String?,
    val productKey: String?,
    val productName: String?,
    val chip: String?,
    val board: String?,
    val panelType: String?,
    val topicScheme: String?,
    val cmdProtocol: String?,
    val ownerId: Int,
    val ownerName: String?,
    val isOwner: Boolean,
    val aclPermission: String?,
    val pins: List<PinDto> = emptyList()
) {
    companion object {
        /**
         * Missing id and owner_id become 0 and a missing status becomes "offline", while the
         * optional strings pass null as the fallback so an absent key stays null. isOwner is true
         * when is_owner is absent or 1; 0 or any other number gives false, for example is_owner 2
         * yields false.
         */
        fun from(j: JSONObject): DeviceDto = DeviceDto(
            id               = j.optInt("id"),
            deviceId         = j.optString("device_id"),
            name             = j.optString("name"),
            status           = j.optString("status", "offline"),
            provisionStatus  = j.optString("provision_status", null),
            firmwareVersion  = j.optString("firmware_version", null),
            lastOnlineAt     = j.optString("last_online_at", null),
            productKey       = j.optString("product_key", null),
            productName      = j.optString("product_name", null),
            chip             = j.optString("chip", null),
            board            = j.optString("board", null),
            panelType        = j.optString("panel_type", null),
            topicScheme      = j.optString("topic_scheme", null),
            cmdProtocol      = j.optString("cmd_protocol", null),
            ownerId          = j.optInt("owner_id"),
            ownerName        = j.optString("owner_name", null),
            isOwner          = j.optInt("is_owner", 1) == 1,
            aclPermission    = j.optString("acl_permission", null),
            pins             = PinDto.listOf(j.optJSONArray("pins"))
        )
        /**
         * A null array gives an empty list; every element must be a JSON object, because
         * getJSONObject throws otherwise, and the result keeps the array's order.
         */
        fun listOf(arr: JSONArray?): List<DeviceDto> =
            arr?.let { List(it.length()) { i -> from(it.getJSONObject(i)) } } ?: emptyList()
    }
}
