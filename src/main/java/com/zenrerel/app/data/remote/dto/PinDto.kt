/*
 * Parses pin map entries from JSON, one object or a whole array at a time, filling in defaults for
 * kind, direction and the optional fields.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/** DTO for one entry of a GPIO pin map. */
data class PinDto(
    val seq: Int,
    val label: String,
    val gpio: Int,
    val name: String,
    val kind: String,
    val direction: String,
    val defaultMode: String?,
    val note: String?
) {
    companion object {
        /**
         * A missing kind becomes io and a missing direction becomes out; passing null as the
         * fallback leaves default_mode and note null when their keys are absent.
         */
        fun from(j: JSONObject) = PinDto(
            seq = j.optInt("seq"),
            label = j.optString("label"),
            gpio = j.optInt("gpio"),
            name = j.optString("name"),
            kind = j.optString("kind", "io"),
            direction = j.optString("direction", "out"),
            defaultMode = j.optString("default_mode", null),
            note = j.optString("note", null)
        )
        fun listOf(arr: JSONArray?): List<PinDto> =
            if (arr == null) emptyList()
            else (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }
}
