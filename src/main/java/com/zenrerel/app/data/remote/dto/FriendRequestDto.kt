package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class FriendRequestDto(
    val relationId: Int,
    val message: String?,
    val createdAt: String?,
    // Read from the row's `id` field; the user fields below sit flat beside the relation fields.
    val userId: Int,
    val uuid: String?,
    val username: String,
    val realName: String?,
    val avatar: String?,
    val company: String?,
    val country: String?,
    // Which side the row belongs to. Set by the caller, not read from the JSON.
    val direction: String
) {
    companion object {
        /**
         * Absent strings read as "" and absent ids as 0. relationId and userId are both taken from
         * the same flat row.
         */
        fun from(j: JSONObject, direction: String): FriendRequestDto = FriendRequestDto(
            relationId = j.optInt("relation_id"),
            message = j.optString("message"),
            createdAt = j.optString("created_at"),
            userId = j.optInt("id"),
            uuid = j.optString("uuid"),
            username = j.optString("username"),
            realName = j.optString("real_name"),
            avatar = j.optString("avatar"),
            company = j.optString("company"),
            country = j.optString("country"),
            direction = direction
        )

        /**
         * Every row gets the same direction, so each direction's array needs its own call. A null
         * array gives an empty list.
         */
        fun listOf(arr: JSONArray?, direction: String): List<FriendRequestDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it), direction) }
        }
    }
}
