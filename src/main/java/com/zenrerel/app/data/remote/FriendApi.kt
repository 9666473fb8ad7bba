/*
 * Wraps the friend-relationship endpoints. Each function builds a JSON body or a query path,
 * passes it to ApiClient with the caller's callback, and maps a successful result into DTOs or a
 * relation string. Write requests share targetBody, which names the other user by user_id, uuid or
 * both and then lets the caller add fields. Nothing is stored between calls.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.FriendDto
import com.zenrerel.app.data.remote.dto.FriendRequestDto
import com.zenrerel.app.data.remote.dto.Relation
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 好友关系接口。
 *
 * 请求体中用 user_id 或 uuid 标识对方用户。
 */
object FriendApi {

    /**
     * No check that an identifier is present. If both are null or blank, the body holds only what
     * extra adds.
     */
    private fun targetBody(userId: Int?, uuid: String?, extra: (JSONObject) -> Unit = {}): JSONObject =
        JSONObject().apply {
            if (userId != null) put("user_id", userId)
            // A blank uuid is skipped, so "" or whitespace is never sent.
            if (!uuid.isNullOrBlank()) put("uuid", uuid)
            // Runs after the identifier fields, so extra can add keys or overwrite them.
            extra(this)
        }

    /** 发起好友请求。 */
    fun request(userId: Int? = null, uuid: String? = null, message: String? = null,
                cb: (Result<JSONObject?>) -> Unit) {
        // The message key is only included when the message is non-blank.
        val body = targetBody(userId, uuid) { if (!message.isNullOrBlank()) it.put("message", message) }
        ApiClient.call("POST", "friend/request", body, cb = cb)
    }

    /** 接受好友请求。可用 user_id（对方）也可用 relation_id（关系 id）。 */
    fun accept(userId: Int? = null, relationId: Int? = null, cb: (Result<JSONObject?>) -> Unit) {
        // uuid is fixed to null, so the other side is named only by user_id, relation_id or both.
        val body = targetBody(userId, null) { if (relationId != null) it.put("relation_id", relationId) }
        ApiClient.call("POST", "friend/accept", body, cb = cb)
    }

    /** 拒绝好友请求。 */
    fun reject(userId: Int? = null, relationId: Int? = null, cb: (Result<JSONObject?>) -> Unit) {
        val body = targetBody(userId, null) { if (relationId != null) it.put("relation_id", relationId) }
        ApiClient.call("POST", "friend/reject", body, cb = cb)
    }

    /** 解除好友关系。 */
    fun remove(userId: Int, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "friend/remove", JSONObject().put("user_id", userId), cb = cb)

    /** 拉黑对方。 */
    fun block(userId: Int, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "friend/block", JSONObject().put("user_id", userId), cb = cb)

    /** 取消拉黑。 */
    fun unblock(userId: Int, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "friend/unblock", JSONObject().put("user_id", userId), cb = cb)

    /** 设置/清除好友备注。 */
    fun remark(userId: Int, remark: String?, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "friend/remark",
            JSONObject().put("user_id", userId).put("remark", remark ?: ""), cb = cb)

    /** 好友列表。 */
    fun list(cb: (Result<List<FriendDto>>) -> Unit) =
        ApiClient.callArray("GET", "friend/list") {
            // The mapping runs only on success. A failure reaches cb unchanged.
            cb(it.map { arr -> FriendDto.listOf(arr) })
        }

    /** 待处理请求：入站 / 出站。 */
    fun requests(cb: (Result<Pair<List<FriendRequestDto>, List<FriendRequestDto>>>) -> Unit) =
        ApiClient.call("GET", "friend/requests") { r ->
            cb(r.map { o ->
                Pair(
                    FriendRequestDto.listOf(o?.optJSONArray("incoming"), "incoming"),
                    FriendRequestDto.listOf(o?.optJSONArray("outgoing"), "outgoing")
                )
            })
        }

    /** 与某用户的关系状态。返回 relation 字面量，缺省为 none。 */
    fun status(userId: Int? = null, uuid: String? = null, cb: (Result<String>) -> Unit) {
        val path = StringBuilder("friend/status?")
        // When userId is given it wins over uuid. For example, userId 7 yields
        // "friend/status?user_id=7". With neither, cb gets a failure at once and no request is
        // sent.
        when {
            userId != null -> path.append("user_id=$userId")
            // Encoding keeps reserved characters in the uuid from breaking the query string.
            !uuid.isNullOrBlank() -> path.append("uuid=").append(URLEncoder.encode(uuid, "UTF-8"))
            else -> { cb(Result.failure(IllegalArgumentException("缺少用户标识"))); return }
        }
        // A missing relation field or a null response object both yield "none".
        ApiClient.call("GET", path.toString()) { r ->
            cb(r.map { o -> o?.optString("relation", Relation.NONE) ?: Relation.NONE })
        }
    }
}
