package com.zenrerel.app.ui.widget

import com.zenrerel.app.data.remote.ApiClient
import org.json.JSONObject

/** 聊天表情 + 图片/语音 消息。 */
object ChatMedia {

    /** 表情面板。 */
    val EMOJIS = listOf(
        "😀", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "😉", "😍", "🥰", "😘", "😋", "😛",
        "😜", "🤪", "🤓", "😎", "🥳", "😏", "😒", "😞", "😔", "😟", "😕", "🙁", "😣", "😖", "😫", "🥺",
        "😢", "😭", "😤", "😠", "😡", "🤯", "😳", "🥵", "😱", "😨", "😰", "😥", "😓", "🤗", "🤔", "🙄",
        "👍", "👎", "👌", "✌️", "🤞", "👏", "🙏", "💪", "❤️", "🔥", "🎉", "✨", "⭐️", "🚗", "🎮", "✅"
    )

    /** 消息类型 → 无文字时的占位。 */
    fun placeholder(type: String?): String = when (type) {
        "image" -> "[图片]"
        "voice" -> "[语音]"
        "invite" -> "[邀请一起控车]"
        else -> ""
    }

    fun absolute(path: String?): String? = ApiClient.absolute(path)

    // 回调拿到返回的 URL。
    fun upload(bytes: ByteArray, fileName: String, mime: String, msgType: String,
               cb: (Result<String?>) -> Unit) {
        // Sends the bytes as form field file with msg_type alongside. On success the response's
        // url field is passed on, or an empty string if it is absent, and failures reach cb
        // unchanged.
        ApiClient.upload("file", fileName, bytes, mime, mapOf("msg_type" to msgType)) { r ->
            cb(r.map { it?.optString("url") })
        }
    }

    /** 从 meta 读取非空白的字符串字段。 */
    fun metaString(meta: JSONObject?, key: String): String? =
        meta?.optString(key)?.takeIf { it.isNotBlank() }
}
