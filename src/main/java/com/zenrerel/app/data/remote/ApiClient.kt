/*
 * Sends HTTP requests to the backend on a background thread pool and delivers every result through
 * a callback posted to the main thread. call, callArray and upload each build a request and may
 * add a Bearer header from TokenStore. Each then parses the code/message/data envelope and either
 * unwraps data or sends the error through fail. fail clears the tokens and opens the login screen
 * when the code marks an expired session, which needs init to have stored a Context first. origin
 * and absolute turn relative URLs found in responses into full ones.
 */
package com.zenrerel.app.data.remote

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.ui.login.LoginActivity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端 HTTP 客户端。
 *
 *  - 响应统一包装：`{ code, message, data }`；code == 0 视为成功，`data` 取出交给调用方解析。
 */
object ApiClient {

    /** 基础路径。 */
    private val BASE_URL get() = System.getProperty("zenrerel.api.base", "https://cloud.service.example/api/")

    /**
     * Null until init runs; while null, an expired session still clears the tokens but no login
     * screen is opened.
     */
    private var appCtx: Context? = null

    /**
     * 表示会话失效的业务码；命中时清空 Token 并跳回登录页。
     * 公开认证接口（登录/刷新）自身返回这些码时不触发。
     */
    private val SESSION_INVALID = setOf(401, 1102, 1103)
    /**
     * Matched by prefix, so any path that begins with auth/login or auth/refresh is exempt,
     * including one with a query string appended.
     */
    private val PUBLIC_AUTH_PREFIXES = listOf("auth/login", "auth/refresh")

    /**
     * Example: code 1102 on "auth/refresh" gives false, the same code on any other path gives
     * true, and codes outside the set always give false.
     */
    private fun isSessionInvalid(path: String, code: Int): Boolean {
        if (code !in SESSION_INVALID) return false
        return PUBLIC_AUTH_PREFIXES.none { path.startsWith(it) }
    }

    /** 清空 Token 并跳回登录页（在主线程执行）。 */
    private fun handleInvalidSession() {
        // Runs on the I/O thread before the redirect is posted, so the token is already gone when
        // the login screen starts.
        TokenStore.clear()
        val ctx = appCtx ?: return
        mainHandler.post {
            // NEW_TASK is required to start an Activity from an application Context; CLEAR_TOP
            // removes activities above an existing login screen in the task.
            val intent = Intent(ctx, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }
    }

    private fun <T> fail(path: String, code: Int, message: String, cb: (Result<T>) -> Unit) {
        // The redirect is posted before the failure callback, so on the main queue the login
        // screen starts first.
        if (isSessionInvalid(path, code)) handleInvalidSession()
        mainHandler.post { cb(Result.failure(ApiException(code, message))) }
    }

    // POST 请求体的媒体类型。
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 保存 ApplicationContext，用于会话失效时跳转登录页。 */
    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool starts a new thread when no idle one is free, so each blocking request gets
     * its own worker.
     */
    private val io = Executors.newCachedThreadPool()
    /**
     * OkHttp sends pings only on HTTP/2 and WebSocket connections.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * @param method  GET / POST
     * @param path    相对路径，如 "auth/login"
     * @param body    JSON 请求体（可空）
     * @param auth    是否携带 Authorization: Bearer token
     * @param cb      回调到主线程；成功时 Result.success(data JSONObject?)
     */
    fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        cb: (Result<JSONObject?>) -> Unit,
    ) {
        io.execute {
            try {
                val builder = Request.Builder().url(BASE_URL + path)
                if (auth) {
                    TokenStore.accessToken?.let { builder.header("Authorization", "Bearer $it") }
                }
                // Any method other than POST falls back to GET and ignores the body; a POST with
                // no body sends {}.
                when (method.uppercase()) {
                    "POST" -> builder.post((body?.toString() ?: "{}").toRequestBody(JSON))
                    else -> builder.get()
                }
                client.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // A blank body becomes an empty object; a body that is not JSON throws here
                    // and ends in the catch with code -1.
                    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                    // Without a code field, an HTTP 2xx counts as success and any other status
                    // becomes the code, so a bare 401 response yields 401 and triggers the session
                    // redirect.
                    val code = json.optInt("code", if (resp.isSuccessful) 0 else resp.code)
                    val msg = json.optString("message", "请求失败")
                    if (code == 0) {
                        val data = json.opt("data")
                        // An object passes through, a missing key or JSON null gives null, and a
                        // scalar or array is wrapped, e.g. data 5 becomes {"value":5}.
                        val out: JSONObject? = when (data) {
                            is JSONObject -> data
                            null, JSONObject.NULL -> null
                            else -> JSONObject().put("value", data)
                        }
                        mainHandler.post { cb(Result.success(out)) }
                    } else {
                        fail(path, code, msg, cb)
                    }
                }
            } catch (e: Exception) {
                // Network, timeout and parse errors all surface as code -1, which is not a session
                // code, so they never trigger the redirect.
                mainHandler.post { cb(Result.failure(ApiException(-1, e.message ?: "网络错误"))) }
            }
        }
    }

    /**
     * 上传二进制附件（multipart）。
     * @param extra 额外纯文本字段
     */
    fun upload(
        field: String,
        fileName: String,
        bytes: ByteArray,
        contentType: String,
        extra: Map<String, String> = emptyMap(),
        cb: (Result<JSONObject?>) -> Unit,
    ) {
        io.execute {
            try {
                val url = BASE_URL.trimEnd('/') + "/attachment/upload"
                val builder = Request.Builder().url(url)
                // Unlike call, there is no auth switch: the token is sent whenever one is stored.
                TokenStore.accessToken?.let { builder.header("Authorization", "Bearer $it") }
                val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
                // The plain text fields go into the body first, then the file part named by field.
                extra.forEach { (k, v) -> mp.addFormDataPart(k, v) }
                // A malformed contentType makes toMediaType throw, which lands in the catch as
                // code -1.
                mp.addFormDataPart(field, fileName, bytes.toRequestBody(contentType.toMediaType()))
                builder.post(mp.build())
                client.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                    val code = json.optInt("code", if (resp.isSuccessful) 0 else resp.code)
                    val msg = json.optString("message", "请求失败")
                    if (code == 0) {
                        val data = json.opt("data")
                        val out: JSONObject? = when (data) {
                            is JSONObject -> data
                            null, JSONObject.NULL -> null
                            else -> JSONObject().put("value", data)
                        }
                        mainHandler.post { cb(Result.success(out)) }
                    } else {
                        // The fixed path is not one of the exempt auth prefixes, so an upload
                        // failure with a session code always clears the tokens.
                        fail("attachment/upload", code, msg, cb)
                    }
                }
            } catch (e: Exception) {
                mainHandler.post { cb(Result.failure(ApiException(-1, e.message ?: "网络错误"))) }
            }
        }
    }

    /** 后端域名（去掉 /api），用于把相对路径 url 解析为绝对地址。 */
    fun origin(): String = BASE_URL.trimEnd('/').removeSuffix("/api")

    /** 把后端返回的相对/绝对 url 补全为绝对地址；已是绝对地址则原样返回。 */
    fun absolute(path: String?): String? {
        // Null, empty or whitespace input yields null rather than the bare origin.
        if (path.isNullOrBlank()) return null
        return if (path.startsWith("http://") || path.startsWith("https://")) path
            else (if (path.startsWith("/")) origin() + path else "${origin()}/$path")
    }

    /** 把后端返回的相对 url 补全为绝对地址。 */
    fun fullUrl(path: String?): String? = absolute(path)

    /**
     * 支持 data 为数组的响应。
     * data 为数组时直接返回；其它情况包装成 [data] 单元素；null 返回 null。
     */
    fun callArray(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        cb: (Result<JSONArray?>) -> Unit,
    ) {
        io.execute {
            try {
                val builder = Request.Builder().url(BASE_URL + path)
                if (auth) {
                    TokenStore.accessToken?.let { builder.header("Authorization", "Bearer $it") }
                }
                if (method.uppercase() == "POST") {
                    builder.post((body?.toString() ?: "{}").toRequestBody(JSON))
                } else {
                    builder.get()
                }
                client.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                    val code = json.optInt("code", if (resp.isSuccessful) 0 else resp.code)
                    val msg = json.optString("message", "请求失败")
                    if (code == 0) {
                        val data = json.opt("data")
                        // Unlike call, an object is not passed through as it is: data {"id":1}
                        // arrives as the one-element array [{"id":1}].
                        val out: JSONArray? = when (data) {
                            is JSONArray -> data
                            null, JSONObject.NULL -> null
                            else -> JSONArray().put(data)
                        }
                        mainHandler.post { cb(Result.success(out)) }
                    } else {
                        fail(path, code, msg, cb)
                    }
                }
            } catch (e: Exception) {
                mainHandler.post { cb(Result.failure(ApiException(-1, e.message ?: "网络错误"))) }
            }
        }
    }
}
