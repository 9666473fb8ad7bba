/*
 * Reads the discovery summary counters from a JSON object into a record, treating each missing key
 * as zero.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

data class DiscoverSummaryDto(
    val friends: Int,
    val online: Int,
    val devices: Int,
    val devicesOn: Int,
    val rooms: Int
) {
    companion object {
        fun from(j: JSONObject?): DiscoverSummaryDto {
            // A null object yields all five counts as zero rather than failing.
            if (j == null) return DiscoverSummaryDto(0, 0, 0, 0, 0)
            return DiscoverSummaryDto(
                friends = j.optInt("friends", 0),
                online = j.optInt("online", 0),
                devices = j.optInt("devices", 0),
                devicesOn = j.optInt("devices_on", 0),
                rooms = j.optInt("rooms", 0)
            )
        }
    }
}
