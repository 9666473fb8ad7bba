/*
 * Turns user search results from org.json objects into SearchUserDto values, one per array
 * element; missing fields come back as 0 or empty strings rather than null.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

// 搜索用户结果中的一项。
data class SearchUserDto(
    val id: Int,
    val username: String,
    val realName: String?,
    val avatar: String?,
    val company: String?,
    val country: String?,
) {
    companion object {
        fun from(j: JSONObject) = SearchUserDto(
            id = j.optInt("id"),
            username = j.optString("username"),
            realName = j.optString("real_name"),
            avatar = j.optString("avatar"),
            company = j.optString("company"),
            country = j.optString("country"),
        )
        /**
         * A null array yields an empty list; any element that is not a JSON object makes
         * getJSONObject throw.
         */
        fun listOf(arr: JSONArray?): List<SearchUserDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
