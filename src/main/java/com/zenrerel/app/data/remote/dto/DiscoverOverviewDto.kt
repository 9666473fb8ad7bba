/*
 * Assembles the full discovery response by handing each section to its own DTO parser.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

/**
 * 同好发现总体 overview 响应
 * 对应后端返回 data：
 *   { friends:[], devices:[], rooms:[], summary:{} }
 */
data class DiscoverOverviewDto(
    val friends: List<DiscoverFriendDto>,
    val devices: List<DiscoverDeviceDto>,
    val rooms: List<DiscoverRoomDto>,
    val summary: DiscoverSummaryDto
) {
    companion object {
        /** 从后端 data JSONObject 解析 */
        fun from(j: JSONObject?): DiscoverOverviewDto {
            // A null data object still yields a complete value with three empty lists, so callers
            // need no null check.
            if (j == null) return DiscoverOverviewDto(emptyList(), emptyList(), emptyList(), DiscoverSummaryDto.from(null))
            return DiscoverOverviewDto(
                friends = DiscoverFriendDto.listOf(j.optJSONArray("friends")),
                devices = DiscoverDeviceDto.listOf(j.optJSONArray("devices")),
                rooms = DiscoverRoomDto.listOf(j.optJSONArray("rooms")),
                summary = DiscoverSummaryDto.from(j.optJSONObject("summary"))
            )
        }
    }
}
