/*
 * Turns the server's ACL JSON into AclDto values: from reads one object, and listOf applies it to
 * every element of an array, keeping order.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * 设备共享（ACL）记录。
 */
data class AclDto(
    val id: Int,
    val deviceId: Int,
    /** 被授权用户的 user_id。 */
    val userId: Int,
    /** 被授权用户的显示名。 */
    val username: String?,
    /** 权限，缺省为 "view"。 */
    val permission: String,
    val expiresAt: String?,
    /** 授权创建时间。 */
    val createdAt: String?,
    /** 所属设备的名称与编号。 */
    val deviceName: String?,
    val deviceNo: String?,
    /** 该 ACL 上次下发指令的时间。 */
    val lastCommandAt: String?,
) {
    companion object {
        /**
         * Absent keys never throw: ints become 0, strings become empty rather than null, and
         * permission falls back to "view".
         */
        fun from(j: JSONObject): AclDto = AclDto(
            id = j.optInt("id"),
            deviceId = j.optInt("device_id"),
            userId = j.optInt("user_id"),
            username = j.optString("username"),
            permission = j.optString("permission", "view"),
            expiresAt = j.optString("expires_at"),
            createdAt = j.optString("created_at"),
            deviceName = j.optString("device_name"),
            deviceNo = j.optString("device_no"),
            lastCommandAt = j.optString("last_command_at"),
        )

        /**
         * A null array gives an empty list; an element that is not an object makes getJSONObject
         * throw.
         */
        fun listOf(arr: JSONArray?): List<AclDto> =
            if (arr == null) emptyList()
            else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
