package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

// 取字符串字段：缺失或空白时统一返回 null。
internal fun JSONObject.optBlank(key: String): String? = optString(key).ifBlank { null }
