/*
 * Parses a user card object into a CardDto, giving every field a default, and returns null for
 * null input.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

/** User card payload. */
data class CardDto(
    val id: Int,
    val uuid: String?,
    val username: String,
    val realName: String?,
    val avatar: String?,
    val company: String?,
    val country: String?,
    val bio: String?,
    val relation: String,
) {
    companion object {
        fun from(j: JSONObject?): CardDto? =
            j?.let {
                // optString falls back to a non-null default for absent keys, so the nullable
                // fields never come out null here. A missing id becomes 0 and a missing relation
                // becomes Relation.NONE.
                CardDto(
                    id = it.optInt("id"),
                    uuid = it.optString("uuid"),
                    username = it.optString("username"),
                    realName = it.optString("real_name"),
                    avatar = it.optString("avatar"),
                    company = it.optString("company"),
                    country = it.optString("country"),
                    bio = it.optString("bio"),
                    relation = it.optString("relation", Relation.NONE),
                )
            }
    }
}
