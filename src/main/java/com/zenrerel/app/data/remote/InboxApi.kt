/*
 * Wraps two inbox endpoints, both sent as POST. list reads the response's "items" array into item
 * DTOs. detail sends a scope and converts the response with InboxDetailDto.from.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.InboxDetailDto
import com.zenrerel.app.data.remote.dto.InboxItemDto
import org.json.JSONObject

/**
 * 收件箱接口封装。
 */
object InboxApi {

    fun list(cb: (Result<List<InboxItemDto>>) -> Unit) =
        ApiClient.call("POST", "inbox/list", JSONObject()) { r ->
            cb(r.map { o -> InboxItemDto.listOf(o?.optJSONArray("items")) })
        }

    fun detail(scope: String, deviceId: Int = 0, cb: (Result<InboxDetailDto>) -> Unit) {
        val body = JSONObject().put("scope", scope)
        // device_id is sent only for scope "device". If the caller omits deviceId, 0 is sent.
        if (scope == "device") body.put("device_id", deviceId)
        ApiClient.call("POST", "inbox/detail", body) { r ->
            cb(r.map { InboxDetailDto.from(it) })
        }
    }
}
