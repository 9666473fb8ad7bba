/*
 * Stand-in for the app's cloud backend and update server (not the real service): an in-memory
 * server on the JDK's com.sun.net.httpserver, answering in the {code, message, data} envelope that
 * ApiClient reads. It covers auth, devices (commands change telemetry), notifications, friends,
 * billing (always unpaid) and the update manifest; other paths answer code 404.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object BackendServer {
    private class User(val id: Int, val username: String, val password: String, val realName: String)
    private class Device(val id: Int, val deviceId: String, var name: String, val panelType: String, var ownerId: Int) {
        val telemetry = JSONObject()
        val commands = mutableListOf<JSONObject>()
    }
    private class ApiError(val code: Int, msg: String) : Exception(msg)

    private var server: HttpServer? = null
    private val lock = Any()
    private val users = mutableListOf<User>()
    private val devices = mutableListOf<Device>()
    private val notifications = mutableListOf<JSONObject>()
    private val tokens = mutableMapOf<String, Int>()
    private val refreshTokens = mutableMapOf<String, Int>()
    private val expired = mutableSetOf<String>()
    private var seq = 100
    private val apk = ByteArray(2048) { (it * 31 % 251).toByte() }
    val port: Int get() = server?.address?.port ?: 0

    fun start(port: Int = 0): String = synchronized(lock) {
        server?.let { return "http://127.0.0.1:${it.address.port}/api/" }
        reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> synchronized(lock) { handle(ex) } }
        s.start(); server = s
        "http://127.0.0.1:${s.address.port}/api/"
    }

    fun stop() = synchronized(lock) { server?.stop(0); server = null }

    fun expireToken(token: String) = synchronized(lock) { expired += token }

    fun reset() = synchronized(lock) {
        users.clear(); devices.clear(); notifications.clear(); tokens.clear(); refreshTokens.clear(); expired.clear()
        users += User(1, "alice", "alice123", "Alice"); users += User(2, "bob", "bob123", "Bob")
        devices += Device(11, "ARMI-CAR-01", "小车一号", "vehicle", 1)
        devices += Device(12, "ARMI-IO-01", "IO 板", "gpio", 1)
        devices += Device(13, "ARMI-CAM-01", "摄像头", "camera", 1)
        devices += Device(21, "ARMI-CAR-02", "Bob 的小车", "vehicle", 2)
        notifications += JSONObject().put("id", 1).put("user", 1).put("type", "system").put("title", "欢迎")
            .put("body", "设备控制已就绪").put("is_read", 0).put("created_at", now())
    }

    @JvmStatic fun main(args: Array<String>) {
        println(start(args.firstOrNull()?.toInt() ?: 8480) + "  accounts: alice/alice123, bob/bob123")
        Thread.currentThread().join()
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date())

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/app/downloads/manifest.json") return send(ex, 200, JSONObject().put("latest", JSONObject()
            .put("versionCode", 2).put("versionName", "1.0.1").put("apk", "app-release.apk").put("size", apk.size)
            .put("md5", MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) })
            .put("force", false).put("notes", "修复若干问题")).toString().toByteArray(), "application/json")
        if (path == "/app/downloads/app-release.apk") return send(ex, 200, apk, "application/vnd.android.package-archive")
        val out = try {
            val body = if (text.startsWith("{")) JSONObject(text) else JSONObject()
            JSONObject().put("code", 0).put("message", "ok").put("data", route(path.removePrefix("/api/"), query, body, ex))
        } catch (e: ApiError) {
            JSONObject().put("code", e.code).put("message", e.message)
        }
        send(ex, 200, out.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun user(ex: HttpExchange): User {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: throw ApiError(401, "未登录")
        if (token in expired) throw ApiError(1102, "登录已过期，请重新登录")
        val id = tokens[token] ?: throw ApiError(1103, "登录状态无效")
        return users.first { it.id == id }
    }

    private fun issue(u: User): JSONObject {
        val access = "at-${++seq}-${u.id}"; val refresh = "rt-${++seq}-${u.id}"
        tokens[access] = u.id; refreshTokens[refresh] = u.id
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 7200)
            .put("user", JSONObject().put("id", u.id).put("username", u.username).put("role", "user"))
    }

    private fun field(body: JSONObject, key: String): String =
        body.optString(key).ifBlank { throw ApiError(1001, "缺少参数：$key") }

    private fun deviceJson(d: Device, me: User) = JSONObject().put("id", d.id).put("device_id", d.deviceId)
        .put("name", d.name).put("status", "online").put("panel_type", d.panelType).put("product_name", d.panelType)
        .put("owner_id", d.ownerId).put("owner_name", users.first { it.id == d.ownerId }.realName)
        .put("is_owner", if (d.ownerId == me.id) 1 else 0).put("acl_permission", if (d.ownerId == me.id) "owner" else "control")

    private fun device(me: User, id: Int?): Device =
        devices.firstOrNull { it.id == id && (it.ownerId == me.id || it.id == 21) } ?: throw ApiError(2004, "设备不存在")

    /** A command is acknowledged at once and its effect lands in the device's telemetry. */
    private fun apply(d: Device, command: String, params: JSONObject?) {
        val parts = command.split('|')
        when (parts[0].uppercase()) {
            "LED" -> d.telemetry.put("led", parts.getOrElse(1) { "0" })
            "STOP" -> d.telemetry.put("left", 0).put("right", 0)
            "MOVE", "DRIVE" -> {
                val l = parts.getOrNull(1)?.toIntOrNull() ?: params?.optInt("left") ?: 0
                val r = parts.getOrNull(2)?.toIntOrNull() ?: params?.optInt("right") ?: l
                d.telemetry.put("left", l).put("right", r)
            }
            else -> if (parts.size >= 3) d.telemetry.put(parts[1].lowercase(), parts[2])
        }
        d.commands.add(0, JSONObject().put("id", ++seq).put("command", command).put("status", "executed")
            .put("result", "ok").put("sent_at", now()).put("executed_at", now()))
    }

    private fun route(path: String, q: Map<String, String>, body: JSONObject, ex: HttpExchange): Any? = when (path) {
        "auth/login" -> {
            val account = field(body, "account"); val password = field(body, "password")
            val u = users.firstOrNull { it.username == account && it.password == password } ?: throw ApiError(1101, "账号或密码错误")
            issue(u)
        }
        "auth/refresh" -> issue(users.first { it.id == (refreshTokens.remove(field(body, "refresh_token")) ?: throw ApiError(1103, "刷新令牌无效")) })
        "auth/logout" -> { tokens.values.remove(user(ex).id); JSONObject() }
        "auth/me" -> user(ex).let { JSONObject().put("id", it.id).put("uuid", "u-${it.id}").put("username", it.username).put("real_name", it.realName) }
        "device/list" -> {
            val me = user(ex)
            val mine = devices.filter { it.ownerId == me.id }; val shared = devices.filter { it.id == 21 && me.id != 2 }
            JSONObject().put("list", JSONArray(mine.map { deviceJson(it, me) })).put("total", mine.size)
                .put("shared", JSONArray(shared.map { deviceJson(it, me) })).put("shared_total", shared.size)
        }
        "device/detail" -> user(ex).let { deviceJson(device(it, q["id"]?.toIntOrNull()), it) }
        "device/command" -> {
            val d = device(user(ex), body.optInt("id"))
            apply(d, field(body, "command"), body.optJSONObject("params"))
            JSONObject().put("cid", d.commands[0].getInt("id")).put("status", "sent")
        }
        "device/commands" -> JSONObject().put("list", JSONArray(device(user(ex), q["id"]?.toIntOrNull()).commands))
        "device/telemetry" -> device(user(ex), q["id"]?.toIntOrNull()).let {
            JSONObject().put("list", JSONArray().put(JSONObject().put("data", JSONObject(it.telemetry.toString())).put("reported_at", now())))
        }
        "device/models" -> JSONArray(listOf("vehicle" to "遥控小车", "gpio" to "IO 控制板", "camera" to "摄像头").mapIndexed { i, (t, n) ->
            JSONObject().put("id", i + 1).put("product_key", "pk_$t").put("name", n).put("panel_type", t).put("category", t)
        })
        "message/notifications" -> { val me = user(ex); JSONArray(notifications.filter { it.getInt("user") == me.id }) }
        "message/notif_read" -> { user(ex); notifications.first { it.getInt("id") == body.optInt("id") }.put("is_read", 1); JSONObject() }
        "message/notif_read_all" -> { val me = user(ex); notifications.filter { it.getInt("user") == me.id }.forEach { it.put("is_read", 1) }; JSONObject() }
        "friend/list" -> { val me = user(ex); JSONArray(users.filter { it.id != me.id }.map { JSONObject().put("id", it.id).put("username", it.username).put("real_name", it.realName) }) }
        "friend/requests" -> { user(ex); JSONObject().put("incoming", JSONArray()).put("outgoing", JSONArray()) }
        "billing/my_subscription" -> { user(ex); null }
        "billing/orders", "billing/invoices" -> { user(ex); JSONArray() }
        else -> throw ApiError(404, "接口不存在：$path")
    }
}
