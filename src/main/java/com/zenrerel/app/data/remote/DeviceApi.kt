/*
 * Wraps the device endpoints as one-shot ApiClient calls, each reporting through a Result
 * callback. Reads such as list, detail, command history, telemetry and A0 series use GET with
 * query strings and map the reply into DTOs. Binding, registering, deleting, sharing and ACL
 * changes POST a JSONObject body built here. Most share and ACL calls hand back the raw JSONObject
 * or JSONArray. No state is kept between calls.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.A0SeriesDto
import com.zenrerel.app.data.remote.dto.CommandDto
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.data.remote.dto.OverviewFriendDto
import com.zenrerel.app.data.remote.dto.ProductDto
import com.zenrerel.app.data.remote.dto.TelemetryDto
import org.json.JSONArray
import org.json.JSONObject

/** 设备 + 命令 + 遥测 + 自由分享。 */
object DeviceApi {

    /**
     * Splits one reply into owned ("list") and shared ("shared") devices. Each total falls back to
     * its list size when the key is missing or the body is null, so three list items and no
     * "total" give total 3.
     */
    fun list(page: Int = 1, size: Int = 100, cb: (Result<DeviceBundle>) -> Unit) {
        ApiClient.call("GET", "device/list?page=$page&size=$size") { r ->
            cb(r.map {
                val mine = DeviceDto.listOf(it?.optJSONArray("list"))
                val shared = DeviceDto.listOf(it?.optJSONArray("shared"))
                DeviceBundle(mine, shared, it?.optInt("total", mine.size) ?: mine.size,
                    it?.optInt("shared_total", shared.size) ?: shared.size)
            })
        }
    }

    fun detail(id: Int, cb: (Result<DeviceDto>) -> Unit) {
        // A null body is replaced by an empty JSONObject, so DeviceDto.from always gets an object.
        ApiClient.call("GET", "device/detail?id=$id") { r -> cb(r.map { DeviceDto.from(it ?: org.json.JSONObject()) }) }
    }

    /**
     * Sends {id, command}, and adds params only when they are given. This is the only call here
     * that passes true as ApiClient.call's fourth argument.
     */
    fun command(id: Int, command: String, params: JSONObject? = null, cb: (Result<JSONObject?>) -> Unit) {
        val body = JSONObject().put("id", id).put("command", command)
        if (params != null) body.put("params", params)
        ApiClient.call("POST", "device/command", body, true, cb)
    }

    fun commands(id: Int, cid: Int = 0, cb: (Result<List<CommandDto>>) -> Unit) {
        // cid is appended only when it is positive: for id 5, cid 0 gives device/commands?id=5 and
        // cid 7 gives device/commands?id=5&cid=7.
        val q = if (cid > 0) "&cid=$cid" else ""
        // Reads the "list" array, or "data" when "list" is absent; telemetry below uses the same
        // fallback.
        ApiClient.call("GET", "device/commands?id=$id$q") { r ->
            cb(r.map { CommandDto.listOf(it?.optJSONArray("list") ?: it?.optJSONArray("data")) })
        }
    }

    fun telemetry(id: Int, limit: Int = 1, cb: (Result<List<TelemetryDto>>) -> Unit) {
        ApiClient.call("GET", "device/telemetry?id=$id&limit=$limit") { r ->
            cb(r.map { TelemetryDto.listOf(it?.optJSONArray("list") ?: it?.optJSONArray("data")) })
        }
    }

    /** 近 secs 秒的 A0 序列。 */
    fun a0Series(id: Int, secs: Int = 30, cb: (Result<A0SeriesDto?>) -> Unit) {
        // The possibly null body is passed to A0SeriesDto.from unchanged.
        ApiClient.call("GET", "device/a0_series?id=$id&secs=$secs") { r -> cb(r.map { A0SeriesDto.from(it) }) }
    }

    fun models(cb: (Result<List<ProductDto>>) -> Unit) {
        // The reply is read as a top-level array through callArray.
        ApiClient.callArray("GET", "device/models") { r -> cb(r.map { ProductDto.listOf(it) }) }
    }

    /**
     * 绑定：携设备号 + 配对码，可选名称、产品 key 与身份哈希。
     */
    fun bind(deviceId: String, pairCode: String, name: String? = null,
             productKey: String? = null, secretHash: String? = null,
             cb: (Result<JSONObject?>) -> Unit) {
        // Device id and pair code are trimmed. Name is trimmed and sent only if non-blank; product
        // key and secret hash are sent untrimmed and only if non-blank.
        val body = JSONObject().put("device_id", deviceId.trim()).put("pair_code", pairCode.trim())
        if (!name.isNullOrBlank()) body.put("name", name.trim())
        if (!productKey.isNullOrBlank()) body.put("product_key", productKey)
        if (!secretHash.isNullOrBlank()) body.put("secret_hash", secretHash)
        ApiClient.call("POST", "device/bind", body, cb = cb)
    }

    /**
     * 按设备号注册，可选产品 key 与名称。
     */
    fun register(deviceId: String, productKey: String? = null, name: String? = null,
                 cb: (Result<JSONObject?>) -> Unit) {
        // Uses the same field rules as bind, but has no pair code or secret hash.
        val body = JSONObject().put("device_id", deviceId.trim())
        if (!productKey.isNullOrBlank()) body.put("product_key", productKey)
        if (!name.isNullOrBlank()) body.put("name", name.trim())
        ApiClient.call("POST", "device/register", body, false, cb)
    }

    /** 按设备号预览一台 BLE 设备。 */
    fun blePeek(deviceId: String, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "device/ble_peek",
            JSONObject().put("device_id", deviceId.trim()), cb = cb)
    }

    fun delete(id: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "device/delete", JSONObject().put("id", id), false, cb)
    }

    // ---- 自由分享 ----
    fun friendsOverview(cb: (Result<List<OverviewFriendDto>>) -> Unit) {
        // Posts an empty object and parses the array reply into friend entries.
        ApiClient.callArray("POST", "device/friends_overview", JSONObject()) { r ->
            cb(r.map { OverviewFriendDto.listOf(it) })
        }
    }

    /** 申请设备分享（permission 默认 control）。 */
    fun shareApply(device: String, permission: String = "control", message: String? = null,
                   cb: (Result<JSONObject?>) -> Unit) {
        // Device and message are trimmed, but permission is sent as given. Message is left out
        // when it is null or blank.
        val b = JSONObject().put("device", device.trim()).put("permission", permission)
        if (!message.isNullOrBlank()) b.put("message", message.trim())
        ApiClient.call("POST", "device/share_apply", b, false, cb)
    }

    fun shareRequests(cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "device/share_requests", JSONObject(), false, cb)
    }

    fun shareHandle(requestId: Int, action: String, cb: (Result<JSONObject?>) -> Unit) {
        // action is sent as given; its value is not checked here.
        ApiClient.call("POST", "device/share_handle",
            JSONObject().put("request_id", requestId).put("action", action), false, cb)
    }

    fun shareOut(cb: (Result<JSONArray?>) -> Unit) {
        // Returns the array reply without parsing it.
        ApiClient.callArray("POST", "device/share_out", JSONObject(), false, cb)
    }

    fun shareQuit(id: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "device/share_quit", JSONObject().put("id", id), false, cb)
    }

    fun aclList(id: Int, cb: (Result<JSONArray?>) -> Unit) {
        ApiClient.callArray("POST", "device/acl_list", JSONObject().put("id", id), false, cb)
    }

    fun aclGrant(id: Int, userId: Int, permission: String, cb: (Result<JSONObject?>) -> Unit) {
        // Grant and revoke both address a device by id and a user by user_id; only grant sends a
        // permission.
        ApiClient.call("POST", "device/acl_grant",
            JSONObject().put("id", id).put("user_id", userId).put("permission", permission), false, cb)
    }

    fun aclRevoke(id: Int, userId: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "device/acl_revoke",
            JSONObject().put("id", id).put("user_id", userId), false, cb)
    }
}
