package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

// 心跳历史单条。
// data 字段用 JSONObject 透传，让 UI 用 opt* 取字段。
data class TelemetryDto(
    val reportedAt: String?,
    val data: JSONObject, // 任意 JSON 对象（可能为空）
) {
    companion object {
        fun from(j: JSONObject): TelemetryDto {
            // data 字段通常是对象；若是 String 则尝试 parse，失败时用空对象。
            val raw = j.opt("data")
            // Unparseable strings, arrays, numbers and null all become an empty object, so data is
            // never null.
            val obj = when (raw) {
                is JSONObject -> raw
                is String -> runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                else -> JSONObject()
            }
            // reported_at becomes null, not an empty string, when the key is absent.
            return TelemetryDto(reportedAt = j.optString("reported_at", null), data = obj)
        }
        fun listOf(arr: JSONArray?): List<TelemetryDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
