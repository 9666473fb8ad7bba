/*
 * Turns friend JSON into FriendDto values, one object through from or a whole array through
 * listOf. Missing keys never throw: optInt gives 0 and optString gives an empty string, so the
 * nullable fields come out non-null.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class FriendDto(
    val id: Int,
    val uuid: String?,
    val username: String,
    val realName: String?,
    val avatar: String?,
    val company: String?,
    val country: String?,
    // 本地备注
    val remark: String?
) {
    companion object {
        fun from(j: JSONObject): FriendDto = FriendDto(
            id = j.optInt("id"),
            uuid = j.optString("uuid"),
            username = j.optString("username"),
            realName = j.optString("real_name"),
            avatar = j.optString("avatar"),
            company = j.optString("company"),
            country = j.optString("country"),
            remark = j.optString("remark")
        )

        fun listOf(arr: JSONArray?): List<FriendDto> {
            if (arr == null) return emptyList()
            // getJSONObject throws if any element is not an object, so one bad row fails the whole
            // list.
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
