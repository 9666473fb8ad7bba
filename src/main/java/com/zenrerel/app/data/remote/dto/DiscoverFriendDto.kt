/*
 * Parses friend entries from backend JSON the same way as devices, with from reading each field
 * leniently and listOf mapping every array index through it.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/**
 * 同好发现 - 好友条目
 * 对应后端返回项：
 *   { id, uuid, name, raw_name, remark, avatar, company, online, last_at }
 */
data class DiscoverFriendDto(
    val id: Int,
    val uuid: String?,
    val name: String,
    val rawName: String?,
    val remark: String?,
    val avatar: String?,
    val company: String?,
    val online: Boolean,
    val lastAt: String?
) {
    companion object {
        fun from(j: JSONObject): DiscoverFriendDto = DiscoverFriendDto(
            id = j.optInt("id"),
            uuid = j.optString("uuid"),
            name = j.optString("name"),
            rawName = j.optString("raw_name"),
            remark = j.optString("remark"),
            avatar = j.optString("avatar"),
            company = j.optString("company"),
            online = j.optInt("online", 0) == 1,
            lastAt = j.optString("last_at")
        )

        fun listOf(arr: JSONArray?): List<DiscoverFriendDto> {
            if (arr == null) return emptyList()
            // getJSONObject throws JSONException when an element is not an object, which stops
            // parsing of the whole list.
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
