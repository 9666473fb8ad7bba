/*
 * Builds and reads QR payloads entirely on device. `encode` turns any string into a square
 * black-and-white bitmap through ZXing. Three independent parsers pull out a controller uuid, a
 * device id with an optional pair code, or a 32-hex login code from scanned text. Every parser
 * returns null on blank or unrecognised input instead of throwing.
 */
package com.zenrerel.app.ui.widget

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.json.JSONObject
import java.util.Locale

/**
 * 二维码协议：用 ZXing 生成矩阵并渲染为 Bitmap，显示/解析都在本地完成。
 *
 * 载荷格式：
 *  - 控制端名片：zenrerel://card?u=<uuid>（也接受路径以 /card 结尾的 http/https 地址）
 *  - 设备码：    直接是设备 ID（纯文本），带 device_id/device/d 参数的地址，或 JSON
 *  - 登录二维码：...?c=<32位hex码>
 */
object QrKit {

    const val SCHEME = "zenrerel"
    const val HOST_CARD = "card"

    /** 生成二维码位图；失败返回 null（内容过长等） */
    fun encode(content: String, size: Int = 480): Bitmap? = try {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2,
        )
        // Width and height both equal `size`, so the matrix matches the bitmap one-to-one, and the
        // margin hint keeps a two-module quiet zone inside it.
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        // Pixels are set one at a time, so the default size of 480 costs 230,400 `setPixel` calls.
        for (y in 0 until size) for (x in 0 until size) {
            bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
        bmp
    } catch (e: Exception) {
        null
    }

    /** 控制端名片二维码内容 */
    fun cardPayload(uuid: String): String = "$SCHEME://$HOST_CARD?u=$uuid"

    /** 解析扫描结果：提取控制端 uuid（无法识别返回 null） */
    fun parseCard(payload: String?): String? {
        if (payload.isNullOrBlank()) return null
        // A present but blank `u` value is turned into null by the trailing `takeIf`.
        return runCatching {
            val uri = Uri.parse(payload)
            when (uri.scheme?.lowercase(Locale.ROOT)) {
                SCHEME -> if (uri.host == HOST_CARD) uri.getQueryParameter("u") else null
                "http", "https" -> if (uri.path?.endsWith("/card") == true) {
                    uri.getQueryParameter("u")
                } else null
                else -> null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** 解析扫描结果：提取设备 ID（兼容纯文本 / 带参数的地址 / JSON） */
    fun parseDevice(payload: String?): DeviceQr? {
        if (payload.isNullOrBlank()) return null
        val text = payload.trim()
        // 结构化载荷：JSON {"device_id":..,"pair_code":..}
        if (text.startsWith("{")) {
            // A payload starting with "{" never falls through to the other branches, so malformed
            // JSON yields null rather than being treated as plain text.
            return runCatching {
                val o = JSONObject(text)
                // `optString` gives an empty string for missing keys, which lets the `ifBlank`
                // chain fall back to the shorter key names.
                val d = o.optString("device_id").ifBlank { o.optString("device") }
                val c = o.optString("pair_code").ifBlank { o.optString("code") }.ifBlank { null }
                if (d.isBlank()) null else DeviceQr(d, c)
            }.getOrNull()
        }
        // 地址载荷：...?d=..&c=..
        runCatching {
            val uri = Uri.parse(text)
            val did = uri.getQueryParameter("device_id")
                ?: uri.getQueryParameter("device")
                ?: uri.getQueryParameter("d")
            val code = runCatching {
                uri.getQueryParameter("pair_code") ?: uri.getQueryParameter("code") ?: uri.getQueryParameter("c")
            }.getOrNull()
            if (!did.isNullOrBlank()) return DeviceQr(did, code?.ifBlank { null })
        }
        // 任何其他文本都当作 device_id
        return if (text.isNotBlank()) DeviceQr(text, null) else null
    }

    data class DeviceQr(val deviceId: String, val pairCode: String?)

    /**
     * The pattern is unanchored, so it matches any 32-hex run inside a longer string.
     */
    private val hex32 = Regex("[0-9a-fA-F]{32}")

    /** 解析登录二维码：返回 32 位登录码（识别不到返回 null） */
    fun parseLoginCode(payload: String?): String? {
        if (payload.isNullOrBlank()) return null
        runCatching {
            val uri = Uri.parse(payload)
            // The `c` parameter wins when it holds a 32-hex run. Failing that, the whole payload
            // is scanned, so a bare code or any text containing one also matches.
            uri.getQueryParameter("c")?.let { c -> hex32.find(c)?.value?.lowercase(Locale.ROOT)?.let { return it } }
        }
        return hex32.find(payload)?.value?.lowercase(Locale.ROOT)
    }
}
