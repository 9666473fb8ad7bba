/*
 * Maps one JSON sample object onto an A0Point by key.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

/** A single A0 sample point. */
data class A0Point(
    val t: Long,
    val raw: Int,
    val mv: Int,
    val rssi: Int,
    val heap: Int,
) {
    companion object {
        /**
         * Missing or non-numeric keys become 0 through optLong and optInt rather than throwing.
         */
        fun from(j: JSONObject) = A0Point(
            t    = j.optLong("t"),
            raw  = j.optInt("raw"),
            mv   = j.optInt("mv"),
            rssi = j.optInt("rssi"),
            heap = j.optInt("heap"),
        )
    }
}
