/*
 * Parses app update metadata from a JSON object into UpdateInfo, returning null when there is
 * nothing usable to offer.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

// ──── App 自更新 ────

/**
 * app 更新信息。
 * versionCode 缺失或不大于 0 时视为无更新信息。
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkFile: String,   // 文件名
    val apkUrl: String,    // 完整 URL
    val md5: String,
    val size: Long,        // 字节数
    val force: Boolean,
    val notes: String,
    val publishAt: String,
    val baseUrl: String = "",
) {
    companion object {
        /**
         * Null input, or a versionCode that is missing or not above zero, yields null; for example
         * versionCode 0 returns null, while 12 builds an UpdateInfo with empty strings, size 0 and
         * force false for any absent field.
         */
        fun from(j: JSONObject?): UpdateInfo? {
            if (j == null) return null
            val vc = j.optInt("versionCode", 0)
            if (vc <= 0) return null
            return UpdateInfo(
                versionCode = vc,
                versionName = j.optString("versionName", ""),
                apkFile = j.optString("apk", ""),
                apkUrl = j.optString("apkUrl", ""),
                md5 = j.optString("md5", ""),
                size = j.optLong("size", 0),
                force = j.optBoolean("force", false),
                notes = j.optString("notes", ""),
                publishAt = j.optString("publishAt", ""),
                baseUrl = "",
            )
        }
    }
}
