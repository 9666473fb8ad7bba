/*
 * Parses meeting member JSON into MeetingMemberDto values, singly or as an ordered list, and picks
 * the name shown for a member. Role, control state, mute flag and queue position get defaults when
 * the server leaves them out.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class MeetingMemberDto(
    val userId: Int,
    val username: String,
    val realName: String?,
    val avatar: String?,
    val role: String,
    val controlState: String,
    val joinedAt: String?,
    val muted: Boolean = false,
    val queuePos: Int = 0,
) {
    /**
     * Prefers a non-blank realName, then a non-blank username, else 成员. For example, realName " "
     * with username "bob" gives "bob".
     */
    fun displayName(): String = realName?.takeIf { it.isNotBlank() } ?: username.ifBlank { "成员" }

    companion object {
        /**
         * A missing role reads as guest and a missing control_state as idle. A missing muted gives
         * false, and a missing queue_pos gives 0.
         */
        fun from(j: JSONObject) = MeetingMemberDto(
            userId = j.optInt("user_id"),
            username = j.optString("username"),
            realName = j.optString("real_name"),
            avatar = j.optString("avatar"),
            role = j.optString("role", "guest"),
            controlState = j.optString("control_state", "idle"),
            joinedAt = j.optString("joined_at"),
            muted = j.optBoolean("muted", false),
            queuePos = j.optInt("queue_pos", 0),
        )

        fun listOf(arr: JSONArray?): List<MeetingMemberDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
