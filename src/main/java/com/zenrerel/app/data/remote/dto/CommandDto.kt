/*
 * Parses command records one at a time with from, or as a whole array with listOf, which runs each
 * element through from.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/** Remote-control command record. */
data class CommandDto(
    val id: Int,
    val command: String,
    val status: String,
    val result: String?,
    val sentAt: String?,
    val executedAt: String?,
) {
    companion object {
        /**
         * An absent status becomes sent, while an absent result or timestamp becomes null through
         * the null fallback.
         */
        fun from(j: JSONObject): CommandDto = CommandDto(
            id = j.optInt("id"),
            command = j.optString("command"),
            status = j.optString("status", "sent"),
            result = j.optString("result", null),
            sentAt = j.optString("sent_at", null),
            executedAt = j.optString("executed_at", null),
        )

        /**
         * A null array gives an empty list.
         */
        fun listOf(arr: JSONArray?): List<CommandDto> =
            arr?.let { a -> (0 until a.length()).map { from(a.getJSONObject(it)) } }.orEmpty()
    }
}
