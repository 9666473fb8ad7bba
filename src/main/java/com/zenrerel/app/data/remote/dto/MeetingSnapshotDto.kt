/*
 * Assembles one meeting state snapshot from a JSON object by delegating each part to the room,
 * member and device parsers.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

data class MeetingSnapshotDto(
    val room: MeetingRoomDto,
    val members: List<MeetingMemberDto>,
    val holder: MeetingMemberDto?,
    val device: MeetingDeviceDto?,
    val waiting: List<MeetingMemberDto> = emptyList(),
    val requests: List<MeetingMemberDto> = emptyList(),
    val lockLeft: Int = 0
) {
    companion object {
        /**
         * Returns null if the input is null or lacks a "room" object, so callers can treat both as
         * no snapshot.
         */
        fun from(j: JSONObject?): MeetingSnapshotDto? {
            if (j == null) return null
            val roomJ = j.optJSONObject("room") ?: return null
            return MeetingSnapshotDto(
                room = MeetingRoomDto.from(roomJ),
                members = MeetingMemberDto.listOf(j.optJSONArray("members")),
                holder = j.optJSONObject("holder")?.let { MeetingMemberDto.from(it) },
                device = MeetingDeviceDto.from(j.optJSONObject("device")),
                waiting = MeetingMemberDto.listOf(j.optJSONArray("waiting")),
                requests = MeetingMemberDto.listOf(j.optJSONArray("requests")),
                lockLeft = j.optInt("lock_left", 0)
            )
        }
    }
}
