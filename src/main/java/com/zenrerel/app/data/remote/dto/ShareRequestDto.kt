/*
 * Builds ShareRequestDto values from a JSON object or array, stamping each with a direction string
 * passed in by the caller rather than read from the JSON.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class ShareRequestDto(
    val id: Int,
    val deviceId: Int,
    val applicantId: Int,
    val permission: String,
    val message: String?,
    val status: String,
    val createdAt: String?,
    val deviceName: String?,
    val deviceNo: String?,
    val applicantName: String?,
    val direction: String
) {
    companion object {
        /**
         * permission defaults to "control" and status to "pending"; the other string fields use
         * optString without a fallback, so an absent key gives an empty string, not null.
         */
        fun from(j: JSONObject, direction: String): ShareRequestDto = ShareRequestDto(
            id = j.optInt("id"),
            deviceId = j.optInt("device_id"),
            applicantId = j.optInt("applicant_id"),
            permission = j.optString("permission", "control"),
            message = j.optString("message"),
            status = j.optString("status", "pending"),
            createdAt = j.optString("created_at"),
            deviceName = j.optString("device_name"),
            deviceNo = j.optString("device_no"),
            applicantName = j.optString("applicant_name"),
            direction = direction
        )

        /**
         * Every element receives the same direction, and a null array returns an empty list.
         */
        fun listOf(arr: JSONArray?, direction: String): List<ShareRequestDto> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it), direction) }
        }
    }
}
