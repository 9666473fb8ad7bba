/*
 * Wraps the account, profile, friend-card, QR login and user-search endpoints as callback
 * functions over ApiClient. Each one builds a JSON body or query path and hands it to
 * ApiClient.call or callArray. The successful payload is either mapped into a DTO or passed
 * through as the raw JSONObject. No state is kept between calls.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.CardDto
import com.zenrerel.app.data.remote.dto.LoginResult
import com.zenrerel.app.data.remote.dto.SearchUserDto
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

object AuthApi {

    fun login(account: String, password: String, device: String? = null, cb: (Result<LoginResult?>) -> Unit) {
        val j = JSONObject().apply {
            put("account", account); put("password", password)
            // The device key is added only when a value is given, so leaving it out sends just
            // account and password.
            if (device != null) put("device", device)
        }
        // Login, refresh and qr_peek pass auth = false, and the other auth endpoints pass true.
        // Card and search leave the flag at ApiClient's default.
        ApiClient.call("POST", "auth/login", j, auth = false) { r ->
            cb(r.map { LoginResult.from(it as JSONObject) })
        }
    }

    fun refresh(refreshToken: String, cb: (Result<LoginResult?>) -> Unit) {
        val j = JSONObject().put("refresh_token", refreshToken)
        ApiClient.call("POST", "auth/refresh", j, auth = false) { r ->
            cb(r.map { LoginResult.from(it as JSONObject) })
        }
    }

    fun logout(cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "auth/logout", JSONObject(), auth = true, cb = cb)

    fun me(cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("GET", "auth/me", auth = true, cb = cb)

    fun profileUpdate(fields: Map<String, String?>, cb: (Result<JSONObject?>) -> Unit) {
        // Null values are skipped rather than sent as JSON null, so only the provided fields reach
        // the server. An empty map posts an empty object.
        val j = JSONObject().apply { fields.forEach { (k, v) -> if (v != null) put(k, v) } }
        ApiClient.call("POST", "auth/profile_update", j, auth = true, cb = cb)
    }

    fun card(uuid: String? = null, userId: Int? = null, cb: (Result<CardDto?>) -> Unit) {
        val q = StringBuilder("friend/card?")
        // userId takes precedence when both are given, so userId = 7 gives friend/card?user_id=7.
        // A uuid is URL-encoded, and if neither is usable the callback gets a failure and no
        // request is made.
        when {
            userId != null -> q.append("user_id=$userId")
            !uuid.isNullOrBlank() -> q.append("uuid=").append(URLEncoder.encode(uuid, "UTF-8"))
            else -> { cb(Result.failure(IllegalArgumentException("缺少用户标识"))); return }
        }
        ApiClient.call("GET", q.toString()) { r ->
            cb(r.map { CardDto.from(it as JSONObject) })
        }
    }

    fun qrPeek(code: String, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "auth/qr_peek", JSONObject().put("code", code), auth = false, cb = cb)

    fun qrScan(code: String, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "auth/qr_scan", JSONObject().put("code", code), auth = true, cb = cb)

    fun qrConfirm(code: String, cb: (Result<JSONObject?>) -> Unit) =
        ApiClient.call("POST", "auth/qr_confirm", JSONObject().put("code", code), auth = true, cb = cb)

    fun search(q: String, limit: Int = 20, cb: (Result<List<SearchUserDto>>) -> Unit) {
        // The query is trimmed before encoding, so " ann " with the default limit becomes
        // auth/search?q=ann&limit=20.
        val path = "auth/search?q=${URLEncoder.encode(q.trim(), "UTF-8")}&limit=$limit"
        ApiClient.callArray("GET", path) { r ->
            cb(r.map { SearchUserDto.listOf(it as JSONArray) })
        }
    }
}
