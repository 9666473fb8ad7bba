/*
 * Stand-in for the app's cloud backend and its update server. It is NOT the real service: an
 * in-memory HTTP server on the JDK's com.sun.net.httpserver, for local runs and tests.
 *  - <base>/api/...                 the endpoints the app calls, answered in the {code, message,
 *                                   data} envelope from in-memory state (code 0 = success)
 *  - /files/<name>                  files stored by <base>/api/attachment/upload
 *  - /app/downloads/manifest.json   update manifest, and /app/downloads/app-release.apk a small
 *                                   generated zip (not a signed APK, so the app refuses it)
 * reset() re-seeds everything; all state is lost when the process ends.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes each request by path in dispatch: /api/ paths go to api, which parses the query string, a
 * JSON body (skipped for multipart or empty bodies) and a Bearer token, then looks up the handler
 * registered by on() and runs it while holding lock, so handlers and the public helpers share the
 * maps under one monitor. Handlers registered with auth = true reject a missing, unknown or
 * expired session before running; the others get uid 0 when no live session exists. A handler's
 * return value or thrown ApiError becomes the envelope, and only an unknown path also sets HTTP
 * 404. The init block registers the routes and then seed fills the maps.
 */
object BackendServer {

    private const val TTL = 7200L
    private const val QR_TTL_MS = 5 * 60_000L

    private val lock = Any()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var base: String? = null
    private val rnd = SecureRandom()
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Port of the running server, or -1 when stopped. */
    val port: Int get() = synchronized(lock) { server?.address?.port ?: -1 }

    // ===== model =====

    private class ApiError(val code: Int, msg: String) : Exception(msg)

    private class User(
        val id: Int, val username: String, val password: String, val uuid: String,
        var realName: String, var email: String, var phone: String, var company: String,
        var country: String, var bio: String, val createdAt: String,
    ) { var avatar = ""; var language = "zh-CN"; var lastLoginAt = "" }

    private class Session(val uid: Int, val refresh: String, val expiresAt: Long) { var expired = false }
    private class Relation(val id: Int, val from: Int, val to: Int, val message: String, val createdAt: String) { var status = "pending" }
    private class Notice(val id: Int, val uid: Int, val type: String, val title: String, val body: String, val at: String) {
        var read = false
    }
    private class QrLogin(val code: String, val createdAt: Long) { var status = "pending"; var scannedBy = 0 }
    private class Blob(val bytes: ByteArray, val mime: String)

    private class Product(val id: Int, val key: String, val name: String, val category: String, val bizClass: String,
                          val chip: String, val board: String, val panel: String, val desc: String)

    private class Command(val id: Int, val uid: Int, val command: String, val params: JSONObject?, val sentAt: String) {
        var status = "pending"; var result: String? = null; var executedAt: String? = null
    }

    private class Device(
        val id: Int, val sn: String, var name: String, var ownerId: Int, val product: Product,
        val pairCode: String, val createdAt: String,
    ) {
        var status = "online"; var provision = "bound"; var firmware = "1.0.0"
        var lastOnline = System.currentTimeMillis(); val bootAt = System.currentTimeMillis() - 3_600_000L
        val acl = LinkedHashMap<Int, String>(); val commands = mutableListOf<Command>()
        var left = 0; var right = 0; var until = 0L; var led = 0; var rgb = intArrayOf(0, 0, 0)
        val gpio = sortedMapOf<Int, Int>(); val modes = sortedMapOf<Int, String>()
        val history = mutableListOf<Pair<Long, JSONObject>>()
        val pins = JSONArray()
    }

    private class Member(val uid: Int, var role: String, val joinedAt: String) { var state = "idle"; var muted = false; var reqAt = 0L }

    private class Room(
        val id: Int, val code: String, var name: String, var hostId: Int, val deviceId: Int,
        val max: Int, val password: String?, var waitingRoom: Boolean, val createdAt: String,
    ) {
        var status = "active"; var holder = 0; var lockUntil = 0L
        val members = LinkedHashMap<Int, Member>(); val waiting = LinkedHashMap<Int, String>()
        val everJoined = LinkedHashSet<Int>(); val kicked = HashSet<Int>(); val msgs = mutableListOf<JSONObject>()
    }

    private class Conv(val id: Int, val uuid: String, val type: String, val name: String, val creatorId: Int,
                       val members: MutableSet<Int>, val createdAt: String) {
        var updatedAt = createdAt; val lastRead = HashMap<Int, Int>()
    }
    private class Msg(val id: Int, val convId: Int, val senderId: Int, val type: String, val content: String,
                      val attachment: String?, val replyTo: Int, val at: String)
    private class ChatMsg(val id: Int, val from: Int, val to: Int, val type: String, val body: String,
                          val attach: String?, val meta: JSONObject?, val at: String) { var readAt: String? = null }

    private val users = LinkedHashMap<Int, User>()
    private val sessions = HashMap<String, Session>()
    private val refreshes = HashMap<String, Int>()
    private val relations = mutableListOf<Relation>()
    private val remarks = HashMap<Pair<Int, Int>, String>()
    private val notices = mutableListOf<Notice>()
    private val qrLogins = HashMap<String, QrLogin>()
    private val files = HashMap<String, Blob>()
    private val products = mutableListOf<Product>()
    private val devices = LinkedHashMap<Int, Device>()
    private val rooms = LinkedHashMap<Int, Room>()
    private val convs = LinkedHashMap<Int, Conv>()
    private val msgs = mutableListOf<Msg>()
    private val chats = mutableListOf<ChatMsg>()
    private val counters = HashMap<String, Int>()

    private fun next(kind: String, start: Int): Int = ((counters[kind] ?: (start - 1)) + 1).also { counters[kind] = it }
    private fun now() = System.currentTimeMillis()
    private fun ts(ms: Long = now()): String =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(fmt)
    private fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun fail(code: Int, msg: String): Nothing = throw ApiError(code, msg)
    private fun arr(items: Iterable<Any?>) = JSONArray().also { a -> items.forEach { a.put(it) } }

    // ===== request =====

    private class Req(
        val query: Map<String, String>, val body: JSONObject, val raw: ByteArray, val contentType: String, val token: String?,
    ) {
        var uid = 0
        fun str(k: String): String? {
            val v = if (body.has(k) && !body.isNull(k)) body.opt(k)?.toString() else query[k]
            return v?.trim()?.takeIf { it.isNotEmpty() }
        }
        fun int(k: String): Int? = str(k)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
        fun bool(k: String): Boolean? = when (str(k)?.lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
        fun need(k: String): String = str(k) ?: throw ApiError(400, "缺少参数：$k")
        fun needInt(k: String): Int = int(k) ?: throw ApiError(400, "缺少参数：$k")
    }

    private class Route(val auth: Boolean, val fn: (Req) -> Any?)
    private val routes = HashMap<String, Route>()
    private fun on(path: String, auth: Boolean = true, fn: (Req) -> Any?) { routes[path] = Route(auth, fn) }

    private fun authUid(token: String?): Int {
        if (token == null) fail(401, "请先登录")
        val s = sessions[token] ?: fail(1103, "登录状态无效，请重新登录")
        if (s.expired || now() > s.expiresAt) fail(1102, "登录已过期，请重新登录")
        return s.uid
    }

    private fun optUid(token: String?): Int = token?.let { sessions[it] }?.takeIf { !it.expired && now() <= it.expiresAt }?.uid ?: 0

    // ===== public API =====

    fun start(port: Int = 0): String = synchronized(lock) {
        base?.let { return it }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> dispatch(ex) }
        s.start()
        server = s; pool = p
        "http://127.0.0.1:${s.address.port}/api/".also { base = it }
    }

    fun stop() = synchronized(lock) {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null; base = null
    }

    fun reset() = synchronized(lock) { seed() }

    fun expireToken(token: String) = synchronized(lock) { sessions[token]?.expired = true; Unit }

    /** Creates a fresh pending PC-side login code (32 lowercase hex) for auth/qr_peek, qr_scan, qr_confirm. */
    fun pcLoginCode(): String = synchronized(lock) { newQr().code }

    /** Status of a PC login code: pending, scanned, confirmed or expired; null when unknown. */
    fun pcLoginStatus(code: String): String? = synchronized(lock) { qrLogins[code]?.let { qrStatus(it) } }

    /** Card QR text the app renders for an account (QrKit.cardPayload of the user's uuid). */
    fun cardQr(account: String): String = synchronized(lock) {
        "zenrerel://card?u=" + (users.values.first { it.username == account }.uuid)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toIntOrNull() ?: 8480)
        println("Backend stand-in (in-memory, not the real service) at $url")
        println("Update manifest: ${url.removeSuffix("api/")}app/downloads/manifest.json")
        println("Accounts: alice/alice123 (id 1), bob/bob123 (id 2), carol/carol123 (id 3)")
        println("Unbound BLE device: serial ARMI-0001, pair code PAIR-0001")
        println("PC login code: ${pcLoginCode()}  ·  alice card QR: ${cardQr("alice")}")
        Thread.currentThread().join()
    }

    // ===== HTTP =====

    private fun dispatch(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath ?: "/"
            when {
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/").trim('/'))
                path.startsWith("/files/") -> {
                    val blob = synchronized(lock) { files[path.removePrefix("/files/")] }
                    if (blob == null) send(ex, 404, "not found".toByteArray(), "text/plain")
                    else send(ex, 200, blob.bytes, blob.mime)
                }
                path == "/app/downloads/manifest.json" ->
                    send(ex, 200, manifest().toString().toByteArray(), "application/json; charset=utf-8")
                path == "/app/downloads/app-release.apk" -> send(ex, 200, apk, "application/vnd.android.package-archive")
                else -> send(ex, 404, "not found".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, (e.message ?: "error").toByteArray(), "text/plain") }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val raw = ex.requestBody.readBytes()
        val ctype = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifBlank { null }
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        var http = 200
        val out = JSONObject()
        try {
            val data = synchronized(lock) {
                val route = routes[path] ?: run { http = 404; fail(404, "接口不存在：$path") }
                val body = if (ctype.startsWith("multipart/") || raw.isEmpty()) JSONObject() else try {
                    String(raw, Charsets.UTF_8).ifBlank { "{}" }.let { JSONObject(it) }
                } catch (e: Exception) { fail(400, "请求体不是合法 JSON") }
                val r = Req(query, body, raw, ctype, token)
                r.uid = if (route.auth) authUid(token) else optUid(token)
                route.fn(r)
            }
            out.put("code", 0).put("message", "ok").put("data", data ?: JSONObject.NULL)
        } catch (e: ApiError) {
            out.put("code", e.code).put("message", e.message).put("data", JSONObject.NULL)
        } catch (e: Exception) {
            out.put("code", 500).put("message", "服务器内部错误：${e.message}").put("data", JSONObject.NULL)
        }
        send(ex, http, out.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    // ===== update server =====

    private val apk: ByteArray by lazy {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zip ->
            fun entry(name: String, data: ByteArray) {
                zip.putNextEntry(ZipEntry(name).apply { time = 1_704_067_200_000L }); zip.write(data); zip.closeEntry()
            }
            entry("AndroidManifest.xml", "<manifest package=\"com.zenrerel.app\" versionCode=\"2\"/>".toByteArray())
            entry("classes.dex", "dex\n035\u0000".toByteArray() + ByteArray(4096) { (it * 31 % 251).toByte() })
            entry("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: backend stand-in (unsigned)\n".toByteArray())
        }
        bos.toByteArray()
    }

    private fun manifest(): JSONObject {
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        return JSONObject().put("latest", JSONObject()
            .put("versionCode", 2).put("versionName", "1.0.1")
            .put("apk", "app-release.apk").put("apkFile", "app-release.apk").put("apkUrl", "")
            .put("md5", md5).put("size", apk.size.toLong()).put("force", false)
            .put("notes", "1. 修复若干问题\n2. 优化控车体验").put("publishAt", "2025-01-01 10:00:00"))
    }

    // ===== users =====

    private fun user(id: Int?): User = users[id] ?: fail(404, "用户不存在")
    private fun name(u: User) = u.realName.ifBlank { u.username }
    private fun nameOf(id: Int) = users[id]?.let { name(it) } ?: "用户$id"
    private fun brief(u: User) = JSONObject().put("id", u.id).put("uuid", u.uuid).put("username", u.username)
        .put("real_name", u.realName).put("avatar", u.avatar).put("company", u.company).put("country", u.country)
    private fun profile(u: User) = brief(u).put("email", u.email).put("phone", u.phone).put("language", u.language)
        .put("bio", u.bio).put("roles", JSONArray().put("user")).put("created_at", u.createdAt).put("last_login_at", u.lastLoginAt)

    private fun target(r: Req): User {
        r.int("user_id")?.let { return user(it) }
        val uuid = r.str("uuid") ?: fail(400, "缺少参数：user_id")
        return users.values.firstOrNull { it.uuid == uuid } ?: fail(404, "用户不存在")
    }

    private fun issue(u: User, refresh: String = "rt_" + hex(16)): JSONObject {
        val access = "at_" + hex(16)
        sessions[access] = Session(u.id, refresh, now() + TTL * 1000)
        refreshes[refresh] = u.id
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", TTL)
            .put("token_type", "Bearer").put("user", brief(u).put("role", "user"))
    }

    private fun notify(uid: Int, type: String, title: String, body: String) {
        notices.add(Notice(next("notice", 701), uid, type, title, body, ts()))
    }

    private fun newQr(): QrLogin = QrLogin(hex(16), now()).also { qrLogins[it.code] = it }
    private fun qrStatus(q: QrLogin) = if (q.status != "confirmed" && now() - q.createdAt > QR_TTL_MS) "expired" else q.status
    private fun qr(r: Req): QrLogin {
        val q = qrLogins[r.need("code").lowercase()] ?: fail(1401, "登录码无效")
        if (qrStatus(q) == "expired") fail(1402, "登录码已过期，请刷新电脑端二维码")
        return q
    }

    private fun authRoutes() {
        on("auth/login", auth = false) { r ->
            val account = r.str("account"); val password = r.body.optString("password", "")
            if (account == null || password.isEmpty()) fail(400, "缺少参数：account/password")
            val u = users.values.firstOrNull { it.username.equals(account, true) || it.email.equals(account, true) || it.phone == account }
            if (u == null || u.password != password) fail(1001, "账号或密码错误")
            u.lastLoginAt = ts()
            issue(u)
        }
        on("auth/refresh", auth = false) { r ->
            val rt = r.need("refresh_token")
            val u = refreshes[rt]?.let { users[it] } ?: fail(1103, "刷新令牌无效，请重新登录")
            issue(u, rt)
        }
        on("auth/logout", auth = false) { r ->
            // Accepts any token state, so an expired session can still log out cleanly.
            val s = r.token?.let { sessions.remove(it) }
            if (s != null) { sessions.values.removeIf { it.refresh == s.refresh }; refreshes.remove(s.refresh) }
            JSONObject().put("logged_out", s != null)
        }
        on("auth/me") { r -> profile(user(r.uid)) }
        on("auth/profile_update") { r ->
            val u = user(r.uid)
            fun f(k: String, max: Int = 64): String? = if (r.body.has(k)) r.body.optString(k, "").trim().also {
                if (it.length > max) fail(400, "字段过长：$k")
            } else null
            f("real_name", 32)?.let { u.realName = it }
            f("company")?.let { u.company = it }
            f("country", 32)?.let { u.country = it }
            f("bio", 200)?.let { u.bio = it }
            f("avatar", 512)?.let { u.avatar = it }
            f("email")?.let { if (it.isNotEmpty() && !it.contains('@')) fail(400, "邮箱格式不正确"); u.email = it }
            f("phone", 20)?.let { u.phone = it }
            f("language", 16)?.let { u.language = it }
            profile(u)
        }
        on("auth/search") { r ->
            val q = r.str("q") ?: return@on JSONArray()
            val limit = (r.int("limit") ?: 20).coerceIn(1, 50)
            arr(users.values.filter {
                it.id != r.uid && (it.username.contains(q, true) || it.realName.contains(q, true) ||
                    it.uuid.equals(q, true) || it.phone == q || it.email.equals(q, true))
            }.take(limit).map { brief(it) })
        }
        on("auth/qr_peek", auth = false) { r ->
            val q = qr(r)
            JSONObject().put("code", q.code).put("status", qrStatus(q)).put("client", "Windows · 电脑版")
                .put("created_at", ts(q.createdAt)).put("expires_in", (QR_TTL_MS - (now() - q.createdAt)) / 1000)
        }
        on("auth/qr_scan") { r ->
            val q = qr(r)
            when {
                q.status == "confirmed" -> fail(1403, "登录码已使用")
                q.status == "scanned" && q.scannedBy != r.uid -> fail(1404, "该登录码已被其他账号扫描")
            }
            q.status = "scanned"; q.scannedBy = r.uid
            JSONObject().put("code", q.code).put("status", q.status)
        }
        on("auth/qr_confirm") { r ->
            val q = qr(r)
            when {
                q.status == "confirmed" -> fail(1403, "登录码已使用")
                q.status != "scanned" -> fail(1405, "请先扫码")
                q.scannedBy != r.uid -> fail(1404, "该登录码已被其他账号扫描")
            }
            q.status = "confirmed"
            JSONObject().put("code", q.code).put("status", q.status)
        }
    }

    // ===== friends =====

    private fun between(a: Int, b: Int) = relations.firstOrNull { (it.from == a && it.to == b) || (it.from == b && it.to == a) }
    private fun areFriends(a: Int, b: Int) = between(a, b)?.status == "friend"
    private fun friendIds(uid: Int) = relations.filter { it.status == "friend" && (it.from == uid || it.to == uid) }
        .map { if (it.from == uid) it.to else it.from }.sorted()

    private fun relationOf(me: Int, other: Int): String {
        if (me == other) return "self"
        val r = between(me, other) ?: return "none"
        return when {
            r.status == "friend" -> "friend"
            r.from == me -> "pending_out"
            else -> "pending_in"
        }
    }

    private fun incoming(r: Req): Relation {
        val rid = r.int("relation_id"); val from = r.int("user_id")
        if (rid == null && from == null) fail(400, "缺少参数：relation_id")
        return relations.firstOrNull {
            it.status == "pending" && it.to == r.uid && (rid == null || it.id == rid) && (from == null || it.from == from)
        } ?: fail(404, "好友请求不存在或已处理")
    }

    private fun accept(rel: Relation) {
        rel.status = "friend"
        notify(rel.from, "friend_accept", "好友请求已通过", "${nameOf(rel.to)} 已同意你的好友请求")
    }

    private fun friendRoutes() {
        on("friend/status") { r -> JSONObject().put("relation", relationOf(r.uid, target(r).id)) }
        on("friend/card") { r ->
            val u = target(r)
            brief(u).put("bio", u.bio).put("relation", relationOf(r.uid, u.id)).put("remark", remarks[r.uid to u.id] ?: "")
        }
        on("friend/request") { r ->
            val u = target(r)
            if (u.id == r.uid) fail(400, "不能添加自己为好友")
            val rel = between(r.uid, u.id)
            when {
                rel?.status == "friend" -> fail(409, "你们已经是好友")
                rel != null && rel.from == u.id -> accept(rel)
                rel == null -> {
                    val n = Relation(next("relation", 301), r.uid, u.id, r.str("message") ?: "", ts())
                    relations.add(n)
                    notify(u.id, "friend_request", "好友请求", "${nameOf(r.uid)} 请求添加你为好友")
                }
            }
            val cur = between(r.uid, u.id)!!
            JSONObject().put("relation_id", cur.id).put("relation", relationOf(r.uid, u.id))
        }
        on("friend/accept") { r ->
            val rel = incoming(r); accept(rel)
            JSONObject().put("relation_id", rel.id).put("user_id", rel.from).put("relation", "friend")
        }
        on("friend/reject") { r ->
            val rel = incoming(r); relations.remove(rel)
            JSONObject().put("relation_id", rel.id).put("user_id", rel.from).put("relation", "none")
        }
        on("friend/remove") { r ->
            val other = user(r.needInt("user_id"))
            val rel = between(r.uid, other.id)?.takeIf { it.status == "friend" } ?: fail(404, "对方不是你的好友")
            relations.remove(rel); remarks.remove(r.uid to other.id); remarks.remove(other.id to r.uid)
            JSONObject().put("user_id", other.id).put("relation", "none")
        }
        on("friend/remark") { r ->
            val other = user(r.needInt("user_id"))
            if (!areFriends(r.uid, other.id)) fail(404, "对方不是你的好友")
            val remark = r.body.optString("remark", "").trim()
            if (remark.length > 32) fail(400, "备注最多 32 个字")
            if (remark.isEmpty()) remarks.remove(r.uid to other.id) else remarks[r.uid to other.id] = remark
            JSONObject().put("user_id", other.id).put("remark", remark)
        }
        on("friend/list") { r -> arr(friendIds(r.uid).map { brief(user(it)).put("remark", remarks[r.uid to it] ?: "") }) }
        on("friend/requests") { r ->
            fun row(rel: Relation, other: Int) = brief(user(other)).put("relation_id", rel.id)
                .put("message", rel.message).put("created_at", rel.createdAt)
            val pending = relations.filter { it.status == "pending" }
            JSONObject()
                .put("incoming", arr(pending.filter { it.to == r.uid }.map { row(it, it.from) }))
                .put("outgoing", arr(pending.filter { it.from == r.uid }.map { row(it, it.to) }))
        }
    }

    // ===== devices =====

    private fun productJson(p: Product) = JSONObject().put("id", p.id).put("product_key", p.key).put("name", p.name)
        .put("category", p.category).put("biz_class", p.bizClass).put("chip", p.chip).put("board", p.board)
        .put("project_code", p.key.uppercase().replace('-', '_')).put("icon", "/static/icons/${p.key}.png")
        .put("sort", p.id * 10).put("description", p.desc).put("panel_type", p.panel)
        .put("topic_scheme", "armi/v1/{device_id}").put("cmd_protocol", "pipe-v1")

    private fun device(id: Int?): Device = devices[id] ?: fail(404, "设备不存在")
    private fun activeRooms(d: Device) = rooms.values.filter { it.status == "active" && it.deviceId == d.id }
    private fun canView(d: Device, uid: Int) = uid != 0 && (d.ownerId == uid || uid in d.acl || activeRooms(d).any { uid in it.members })
    private fun canControl(d: Device, uid: Int) =
        d.ownerId == uid || d.acl[uid] == "control" || activeRooms(d).any { it.holder == uid }
    private fun visible(r: Req): Device =
        device(r.needInt("id")).also { if (!canView(it, r.uid)) fail(403, "无权访问该设备") }

    private fun devJson(d: Device, uid: Int): JSONObject {
        val p = d.product
        return JSONObject().put("id", d.id).put("device_id", d.sn).put("name", d.name).put("status", d.status)
            .put("provision_status", d.provision).put("firmware_version", d.firmware).put("last_online_at", ts(d.lastOnline))
            .put("product_key", p.key).put("product_name", p.name).put("chip", p.chip).put("board", p.board)
            .put("panel_type", p.panel).put("topic_scheme", "armi/v1/${d.sn}").put("cmd_protocol", "pipe-v1")
            .put("owner_id", d.ownerId).put("owner_name", users[d.ownerId]?.let { name(it) })
            .put("is_owner", if (d.ownerId == uid) 1 else 0)
            .put("acl_permission", if (d.ownerId == uid) "owner" else d.acl[uid])
            .put("pins", d.pins).put("created_at", d.createdAt)
    }

    private fun cmdJson(c: Command) = JSONObject().put("id", c.id).put("command", c.command).put("params", c.params)
        .put("status", c.status).put("result", c.result).put("sent_at", c.sentAt).put("executed_at", c.executedAt)
        .put("user_id", c.uid)

    private fun state(d: Device) = JSONObject().put("left", d.left).put("right", d.right).put("until", d.until)
        .put("led", d.led).put("rgb", d.rgb.joinToString(","))
        .put("gpio", JSONObject().also { g -> d.gpio.forEach { (k, v) -> g.put(k.toString(), v) } })
        .put("modes", JSONObject().also { m -> d.modes.forEach { (k, v) -> m.put(k.toString(), v) } })

    private fun record(d: Device) {
        d.history.add(now() to state(d))
        if (d.history.size > 1000) d.history.removeAt(1)
    }

    private fun snapAt(d: Device, t: Long) = d.history.lastOrNull { it.first <= t }?.second ?: d.history.first().second

    /** Wheel speeds at time t: a MOV with a duration stops by itself once the duration has passed. */
    private fun wheels(s: JSONObject, t: Long): Pair<Int, Int> {
        val until = s.optLong("until")
        return if (until == 0L || t < until) s.optInt("left") to s.optInt("right") else 0 to 0
    }

    private fun a0At(d: Device, t: Long, s: JSONObject): Int {
        val (l, r) = wheels(s, t)
        val g = s.optJSONObject("gpio")
        val high = g?.keys()?.asSequence()?.count { g.optInt(it) == 1 } ?: 0
        return (420 + 110 * sin((t + d.id * 977) / 4000.0) + (abs(l) + abs(r)) * 2 + s.optInt("led") * 60 + high * 80)
            .toInt().coerceIn(0, 1023)
    }

    private fun rssiAt(d: Device, t: Long) = -48 - ((t / 1000 + d.id) % 9).toInt()
    private fun heapAt(d: Device, t: Long, s: JSONObject): Int {
        val (l, r) = wheels(s, t)
        return 181_000 - (abs(l) + abs(r)) * 40 - ((t / 1000) % 13).toInt() * 64
    }

    private fun sample(d: Device, t: Long, s: JSONObject): JSONObject {
        val o = JSONObject().put("rssi", rssiAt(d, t)).put("heap_free", heapAt(d, t, s))
            .put("ip", "192.168.1.${20 + d.id % 200}").put("uptime", ((t - d.bootAt) / 1000).coerceAtLeast(0))
        when (d.product.panel) {
            "camera" -> o.put("fps", if (d.status == "online") 15 else 0).put("resolution", "640x480")
            "vehicle", "legacy_car" -> {
                val (l, r) = wheels(s, t)
                o.put("left", l).put("right", r).put("led", s.optInt("led")).put("a0", a0At(d, t, s))
            }
            else -> o.put("led", s.optInt("led")).put("a0", a0At(d, t, s)).put("gpio", s.optJSONObject("gpio"))
                .put("modes", s.optJSONObject("modes")).put("rgb", s.optString("rgb"))
        }
        return o.put("device_id", d.sn)
    }

    /** Applies a pipe command to the device state; returns an error text when the device refuses it. */
    private fun execute(d: Device, text: String, params: JSONObject?): String? {
        val p = text.trim().split("|").map { it.trim() }
        fun n(i: Int) = p.getOrNull(i)?.toIntOrNull()
        if (d.product.panel == "camera") return "摄像头不支持该指令"
        val bad = "指令参数错误：$text"
        when (p[0].uppercase()) {
            "MOV" -> {
                val x = n(1) ?: return bad; val y = n(2) ?: return bad
                d.left = (y + x).coerceIn(-100, 100); d.right = (y - x).coerceIn(-100, 100)
                val dur = params?.optLong("duration", 0L) ?: 0L
                d.until = if (dur > 0) now() + dur else 0L
            }
            "S", "STOP" -> { d.left = 0; d.right = 0; d.until = 0L }
            "LED" -> d.led = n(1)?.takeIf { it == 0 || it == 1 } ?: return bad
            "GPIO" -> { val g = n(1) ?: return bad; d.gpio[g] = n(2)?.takeIf { it == 0 || it == 1 } ?: return bad }
            "PIN" -> {
                val g = n(1) ?: return bad
                d.modes[g] = p.getOrNull(2)?.lowercase()?.takeIf { it in setOf("in", "up", "down", "out") } ?: return bad
            }
            "RGB" -> d.rgb = IntArray(3) { (n(it + 1) ?: return bad).coerceIn(0, 255) }
            "LEDC" -> {
                val i = when (p.getOrNull(1)?.uppercase()) { "R" -> 0; "G" -> 1; "B" -> 2; else -> return bad }
                d.rgb[i] = when (n(2)) { 1 -> 255; 0 -> 0; else -> return bad }
            }
            else -> return "不支持的指令：${p[0]}"
        }
        record(d)
        return null
    }

    private fun command(d: Device, uid: Int, text: String, params: JSONObject?): Command {
        val c = Command(next("command", 9001), uid, text, params, ts())
        d.commands.add(c)
        if (d.status == "online") {
            val err = execute(d, text, params)
            c.status = if (err == null) "executed" else "failed"
            c.result = err ?: "ok"; c.executedAt = ts()
        }
        return c
    }

    private fun deviceRoutes() {
        on("device/list") { r ->
            val page = (r.int("page") ?: 1).coerceAtLeast(1); val size = (r.int("size") ?: 100).coerceIn(1, 500)
            val mine = devices.values.filter { it.ownerId == r.uid }
            val shared = devices.values.filter { it.ownerId != r.uid && r.uid in it.acl }
            JSONObject().put("list", arr(mine.drop((page - 1) * size).take(size).map { devJson(it, r.uid) }))
                .put("total", mine.size).put("shared", arr(shared.map { devJson(it, r.uid) }))
                .put("shared_total", shared.size).put("page", page).put("size", size)
        }
        on("device/detail") { r -> visible(r).let { devJson(it, r.uid) } }
        on("device/command") { r ->
            val d = visible(r)
            val text = r.need("command")
            if (!canControl(d, r.uid)) fail(403, "你没有该设备的控制权")
            if (text.length > 256) fail(400, "指令过长")
            val c = command(d, r.uid, text, r.body.optJSONObject("params"))
            val online = d.status == "online"
            JSONObject().put("command_id", c.id).put("status", c.status).put("result", c.result)
                .put("published", online).put("note", if (online) "" else "设备离线，指令已排队，上线后下发")
        }
        on("device/commands") { r ->
            val d = visible(r); val cid = r.int("cid") ?: 0
            val list = d.commands.reversed().filter { cid <= 0 || it.id == cid }.take(50)
            JSONObject().put("list", arr(list.map { cmdJson(it) })).put("total", d.commands.size)
        }
        on("device/telemetry") { r ->
            val d = visible(r); val limit = (r.int("limit") ?: 1).coerceIn(1, 100)
            val t = if (d.status == "online") now() else d.lastOnline
            val rows = d.history.filter { it.first in 1 until t }.takeLast(limit - 1).map { it.first to sample(d, it.first, it.second) } +
                (t to sample(d, t, snapAt(d, t)))
            JSONObject().put("list", arr(rows.map { (at, data) -> JSONObject().put("reported_at", ts(at)).put("data", data) }))
        }
        on("device/a0_series") { r ->
            val d = visible(r); val secs = (r.int("secs") ?: 30).coerceIn(5, 600)
            val end = if (d.status == "online") now() else d.lastOnline
            val points = (secs downTo 0).map { end - it * 1000L }.map { t ->
                val s = snapAt(d, t); val raw = a0At(d, t, s)
                JSONObject().put("t", t).put("raw", raw).put("mv", raw * 3300 / 1023).put("rssi", rssiAt(d, t)).put("heap", heapAt(d, t, s))
            }
            JSONObject().put("points", arr(points)).put("latest", points.last()).put("a0_max", 1023).put("vref_mv", 3300).put("secs", secs)
        }
        on("device/models") { _ -> arr(products.map { productJson(it) }) }
        on("device/ble_peek", auth = false) { r ->
            val sn = r.need("device_id")
            val d = devices.values.firstOrNull { it.sn.equals(sn, true) }
                ?: return@on JSONObject().put("device_id", sn).put("exists", false).put("provision_status", "unregistered")
                    .put("is_mine", false).put("bound_by_other", false)
            JSONObject().put("device_id", d.sn).put("exists", true).put("id", d.id).put("provision_status", d.provision)
                .put("status", d.status).put("product_key", d.product.key).put("product_name", d.product.name)
                .put("is_mine", r.uid != 0 && d.ownerId == r.uid)
                .put("bound_by_other", r.uid != 0 && d.ownerId != 0 && d.ownerId != r.uid)
        }
        on("device/bind") { r ->
            val sn = r.need("device_id"); val code = r.need("pair_code")
            val d = devices.values.firstOrNull { it.sn.equals(sn, true) } ?: fail(404, "设备不存在或尚未联网")
            if (!d.pairCode.equals(code, true)) fail(1201, "配对码错误")
            if (d.ownerId == r.uid) fail(1202, "设备已在您名下")
            if (d.ownerId != 0) fail(1203, "设备已被其他账号绑定")
            d.ownerId = r.uid; d.provision = "bound"; d.status = "online"; d.lastOnline = now()
            r.str("name")?.let { d.name = it.take(32) }
            devJson(d, r.uid)
        }
    }

    // ===== meetings =====

    private fun room(id: Int?) = rooms[id] ?: fail(404, "会议不存在")
    private fun lockLeft(rm: Room) = ((rm.lockUntil - now() + 999) / 1000).coerceAtLeast(0).toInt()
    private fun isMgr(rm: Room, uid: Int) = rm.hostId == uid || rm.members[uid]?.role == "cohost" || devices[rm.deviceId]?.ownerId == uid
    private fun requireActive(rm: Room) { if (rm.status != "active") fail(410, "会议已结束") }
    private fun queue(rm: Room) = rm.members.values.filter { it.state == "requesting" }.sortedBy { it.reqAt }

    private fun memberOf(r: Req): Room {
        val rm = room(r.needInt("room_id"))
        if (r.uid !in rm.members) fail(403, when (r.uid) {
            in rm.kicked -> "你已被移出该会议"
            in rm.waiting -> "请等待主持人放行"
            else -> "你不在该会议中"
        })
        return rm
    }

    private fun manager(r: Req): Room = memberOf(r).also {
        requireActive(it)
        if (!isMgr(it, r.uid)) fail(403, "仅主持人可操作")
    }

    private fun targetOf(rm: Room, r: Req): Member = rm.members[r.needInt("target_user_id")] ?: fail(404, "该成员不在会议中")

    private fun roomJson(rm: Room) = JSONObject().put("id", rm.id).put("room_code", rm.code).put("name", rm.name)
        .put("status", rm.status).put("max_members", rm.max).put("host_id", rm.hostId).put("device_id", rm.deviceId)
        .put("created_at", rm.createdAt).put("waiting_room", rm.waitingRoom).put("has_password", rm.password != null)
        .put("member_count", rm.members.size)

    private fun memberJson(rm: Room, m: Member): JSONObject {
        val u = user(m.uid)
        return JSONObject().put("user_id", u.id).put("username", u.username).put("real_name", u.realName).put("avatar", u.avatar)
            .put("role", m.role).put("control_state", m.state).put("joined_at", m.joinedAt).put("muted", m.muted)
            .put("queue_pos", queue(rm).indexOf(m) + 1)
    }

    private fun snapshot(rm: Room): JSONObject {
        val o = JSONObject().put("room", roomJson(rm))
            .put("members", arr(rm.members.values.map { memberJson(rm, it) }))
            .put("waiting", arr(rm.waiting.map { (uid, at) ->
                val u = user(uid)
                JSONObject().put("user_id", uid).put("username", u.username).put("real_name", u.realName).put("avatar", u.avatar)
                    .put("role", "guest").put("control_state", "waiting").put("joined_at", at)
            }))
            .put("requests", arr(queue(rm).map { memberJson(rm, it) }))
            .put("lock_left", lockLeft(rm))
        rm.members[rm.holder]?.let { o.put("holder", memberJson(rm, it)) }
        devices[rm.deviceId]?.let {
            o.put("device", JSONObject().put("id", it.id).put("device_id", it.sn).put("name", it.name).put("status", it.status)
                .put("firmware_version", it.firmware).put("owner_id", it.ownerId))
        }
        return o
    }

    private fun sysMsg(rm: Room, text: String) {
        rm.msgs.add(JSONObject().put("id", next("room_msg", 5001)).put("user_id", 0).put("kind", "system")
            .put("type", "text").put("body", text).put("created_at", ts()))
    }

    private fun msgOut(m: JSONObject): JSONObject {
        val o = JSONObject(m.toString())
        users[m.optInt("user_id")]?.let { o.put("username", it.username).put("real_name", it.realName).put("avatar", it.avatar) }
        return o
    }

    private fun setHolder(rm: Room, uid: Int) {
        rm.members[rm.holder]?.state = "idle"
        rm.holder = uid
        rm.members[uid]?.let { it.state = "holding"; it.reqAt = 0L }
    }

    private fun admit(rm: Room, uid: Int) {
        rm.members[uid] = Member(uid, "guest", ts()); rm.everJoined.add(uid); rm.waiting.remove(uid)
        sysMsg(rm, "${nameOf(uid)} 加入了控制室")
    }

    private fun closeRoom(rm: Room, text: String) {
        if (rm.status != "active") return
        rm.status = "closed"; rm.holder = 0; rm.waiting.clear()
        rm.members.values.forEach { it.state = "idle" }
        sysMsg(rm, text)
    }

    private fun leave(rm: Room, uid: Int) {
        rm.members.remove(uid) ?: return
        if (rm.holder == uid) rm.holder = 0
        sysMsg(rm, "${nameOf(uid)} 离开了控制室")
        if (rm.status == "active" && rm.hostId == uid) {
            val heir = rm.members.values.firstOrNull { it.role == "cohost" } ?: rm.members.values.firstOrNull()
            if (heir == null) closeRoom(rm, "所有成员已离开，控制室结束")
            else { heir.role = "host"; rm.hostId = heir.uid; sysMsg(rm, "${nameOf(heir.uid)} 成为主持人") }
        }
    }

    private fun newCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (1..8).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
            if (rooms.values.none { it.code == c }) return c
        }
    }

    private fun meetingRoutes() {
        on("meeting/create") { r ->
            val d = device(r.needInt("device_id"))
            if (d.ownerId != r.uid && d.acl[r.uid] != "control") fail(403, "无权使用该设备发起会议")
            val rm = Room(next("room", 501), newCode(), r.str("name")?.take(40) ?: "${d.name} 控制室", r.uid, d.id,
                (r.int("max_members") ?: 4).coerceIn(2, 16), r.str("password"), r.bool("waiting_room") ?: false, ts())
            rm.members[r.uid] = Member(r.uid, "host", ts()); rm.everJoined.add(r.uid)
            rooms[rm.id] = rm
            sysMsg(rm, "${nameOf(r.uid)} 创建了控制室")
            snapshot(rm)
        }
        on("meeting/join") { r ->
            val code = r.need("room_code").uppercase()
            val rm = rooms.values.lastOrNull { it.code == code } ?: fail(404, "会议不存在，请检查会议号")
            requireActive(rm)
            fun joined() = JSONObject().put("waiting", false).put("room", roomJson(rm)).put("room_id", rm.id).put("room_code", rm.code)
            if (r.uid in rm.members) return@on joined()
            if (r.uid in rm.kicked) fail(403, "你已被移出该会议，无法再次加入")
            val pwd = r.str("password")
            if (rm.password != null && pwd == null) fail(1301, "该会议需要密码")
            if (rm.password != null && pwd != rm.password) fail(1302, "会议密码错误")
            if (rm.members.size >= rm.max) fail(1303, "会议人数已满")
            if (rm.waitingRoom && devices[rm.deviceId]?.ownerId != r.uid) {
                rm.waiting.putIfAbsent(r.uid, ts())
                return@on JSONObject().put("waiting", true).put("room_id", rm.id).put("room_code", rm.code)
            }
            admit(rm, r.uid)
            joined()
        }
        on("meeting/leave") { r -> memberOf(r).let { leave(it, r.uid); JSONObject().put("room_id", it.id).put("left", true) } }
        on("meeting/close") { r ->
            val rm = memberOf(r); requireActive(rm)
            if (rm.hostId != r.uid && devices[rm.deviceId]?.ownerId != r.uid) fail(403, "仅主持人可解散控制室")
            closeRoom(rm, "主持人已解散控制室")
            JSONObject().put("room_id", rm.id).put("status", rm.status)
        }
        on("meeting/info") { r -> snapshot(memberOf(r)) }
        on("meeting/settings") { r -> manager(r).also { rm -> r.bool("waiting_room")?.let { rm.waitingRoom = it } }.let { snapshot(it) } }
        on("meeting/messages") { r ->
            val rm = memberOf(r); val last = r.int("last_id") ?: 0
            val list = if (last <= 0) rm.msgs.takeLast(100) else rm.msgs.filter { it.optInt("id") > last }
            arr(list.map { msgOut(it) })
        }
        on("meeting/send") { r ->
            val rm = memberOf(r); requireActive(rm)
            if (rm.members[r.uid]!!.muted) fail(403, "你已被禁言")
            val type = r.str("type") ?: "text"
            val body = r.str("body"); val url = r.str("attach_url")
            when (type) {
                "text", "emoji" -> if (body == null) fail(400, "消息不能为空")
                "image", "voice" -> if (url == null) fail(400, "缺少附件")
                else -> fail(400, "不支持的消息类型：$type")
            }
            if ((body?.length ?: 0) > 2000) fail(400, "消息过长")
            val m = JSONObject().put("id", next("room_msg", 5001)).put("user_id", r.uid).put("kind", "user").put("type", type)
                .put("body", body ?: "").put("attach_url", url).put("meta", r.body.optJSONObject("meta")).put("created_at", ts())
            rm.msgs.add(m)
            msgOut(m)
        }
        on("meeting/control_request") { r ->
            val rm = memberOf(r); requireActive(rm)
            val m = rm.members[r.uid]!!
            when {
                rm.holder == r.uid -> Unit
                rm.hostId == r.uid || devices[rm.deviceId]?.ownerId == r.uid -> {
                    setHolder(rm, r.uid); sysMsg(rm, "${nameOf(r.uid)} 接管了控制")
                }
                lockLeft(rm) > 0 -> fail(423, "主持人已急停，${lockLeft(rm)} 秒后可申请")
                m.state != "requesting" -> { m.state = "requesting"; m.reqAt = now() }
            }
            JSONObject().put("control_state", m.state).put("queue_pos", queue(rm).indexOf(m) + 1).put("holder_id", rm.holder)
        }
        on("meeting/control_grant") { r ->
            val rm = manager(r); val t = targetOf(rm, r)
            setHolder(rm, t.uid)
            sysMsg(rm, "${nameOf(t.uid)} 获得了控制权")
            snapshot(rm)
        }
        on("meeting/control_deny") { r ->
            val rm = manager(r); val t = targetOf(rm, r)
            if (t.state != "requesting") fail(409, "对方没有在申请控制")
            t.state = "idle"; t.reqAt = 0L
            JSONObject().put("target_user_id", t.uid).put("control_state", t.state)
        }
        on("meeting/control_release") { r ->
            val rm = memberOf(r)
            if (rm.holder != r.uid) fail(409, "你当前没有控制权")
            setHolder(rm, 0)
            sysMsg(rm, "${nameOf(r.uid)} 释放了控制权")
            JSONObject().put("room_id", rm.id).put("control_state", "idle")
        }
        on("meeting/set_cohost") { r ->
            val rm = memberOf(r); requireActive(rm)
            if (rm.hostId != r.uid && devices[rm.deviceId]?.ownerId != r.uid) fail(403, "仅主持人可设置联席主持")
            val t = targetOf(rm, r)
            if (t.role == "host") fail(409, "不能修改主持人的角色")
            t.role = if (r.bool("on") == true) "cohost" else "guest"
            snapshot(rm)
        }
        on("meeting/mute") { r ->
            val rm = manager(r); val t = targetOf(rm, r)
            if (t.uid == rm.hostId) fail(403, "不能禁言主持人")
            t.muted = r.bool("on") == true
            snapshot(rm)
        }
        on("meeting/kick") { r ->
            val rm = manager(r); val t = targetOf(rm, r)
            if (t.uid == rm.hostId || t.uid == r.uid) fail(403, "不能移出主持人或自己")
            rm.members.remove(t.uid); rm.kicked.add(t.uid)
            if (rm.holder == t.uid) rm.holder = 0
            sysMsg(rm, "${nameOf(t.uid)} 被移出控制室")
            snapshot(rm)
        }
        on("meeting/waiting_decide") { r ->
            val rm = manager(r); val uid = r.needInt("target_user_id")
            if (uid !in rm.waiting) fail(404, "该用户不在等候室")
            if (r.bool("approve") == true) {
                if (rm.members.size >= rm.max) fail(1303, "会议人数已满")
                admit(rm, uid)
            } else rm.waiting.remove(uid)
            snapshot(rm)
        }
        on("meeting/emergency_stop") { r ->
            val rm = manager(r)
            val sec = (r.int("lock_sec") ?: 30).coerceIn(0, 600)
            setHolder(rm, 0)
            rm.members.values.forEach { it.state = "idle"; it.reqAt = 0L }
            rm.lockUntil = now() + sec * 1000L
            devices[rm.deviceId]?.let { command(it, r.uid, "S", null) }
            sysMsg(rm, "${nameOf(r.uid)} 触发了急停，$sec 秒内暂停申请控制")
            snapshot(rm)
        }
        on("meeting/mine") { r ->
            val list = rooms.values.filter { r.uid in it.everJoined }
            arr(list.sortedWith(compareBy<Room> { it.status != "active" }.thenByDescending { it.id }).map { rm ->
                val m = rm.members[r.uid]; val d = devices[rm.deviceId]
                JSONObject().put("id", rm.id).put("room_code", rm.code).put("name", rm.name).put("status", rm.status)
                    .put("device_id", rm.deviceId).put("created_at", rm.createdAt).put("control_state", m?.state ?: "idle")
                    .put("role", m?.role ?: if (rm.hostId == r.uid) "host" else "guest")
                    .put("device_name", d?.name).put("device_code", d?.sn).put("member_count", rm.members.size)
            })
        }
    }

    // ===== messages, notifications, chat =====

    private fun conv(r: Req): Conv {
        val c = convs[r.needInt("conversation_id")] ?: fail(404, "会话不存在")
        if (r.uid !in c.members) fail(403, "你不在该会话中")
        return c
    }

    private fun convJson(c: Conv, uid: Int): JSONObject {
        val list = msgs.filter { it.convId == c.id }
        val last = list.lastOrNull()
        val read = c.lastRead[uid] ?: 0
        val title = if (c.type == "single") c.members.firstOrNull { it != uid }?.let { nameOf(it) } ?: c.name else c.name
        return JSONObject().put("id", c.id).put("uuid", c.uuid).put("type", c.type).put("name", title).put("creator_id", c.creatorId)
            .put("last_message", last?.let { it.content.ifBlank { placeholder(it.type) } } ?: "").put("last_message_at", last?.at ?: "")
            .put("created_at", c.createdAt).put("updated_at", c.updatedAt).put("joined", 1)
            .put("unread", list.count { it.id > read && it.senderId != uid })
            .put("members", arr(c.members.sorted().map { brief(user(it)) }))
    }

    private fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("conversation_id", m.convId).put("sender_id", m.senderId)
        .put("msg_type", m.type).put("content", m.content).put("attachment_url", m.attachment).put("reply_to", m.replyTo)
        .put("created_at", m.at).put("sender_name", nameOf(m.senderId))

    private fun noticeJson(n: Notice) = JSONObject().put("id", n.id).put("type", n.type).put("title", n.title).put("body", n.body)
        .put("content", n.body).put("is_read", if (n.read) 1 else 0).put("read", n.read).put("created_at", n.at)

    private fun placeholder(type: String) = when (type) {
        "image" -> "[图片]"; "voice" -> "[语音]"; "invite" -> "[邀请一起控车]"; "file" -> "[文件]"; else -> ""
    }

    private fun chatJson(m: ChatMsg, uid: Int) = JSONObject().put("id", m.id).put("from_id", m.from).put("to_id", m.to)
        .put("mine", m.from == uid).put("body", m.body).put("type", m.type).put("attach_url", m.attach).put("meta", m.meta)
        .put("created_at", m.at).put("read_at", m.readAt)

    private fun chatUnread(uid: Int) = chats.count { it.to == uid && it.readAt == null }
    private fun msgUnread(uid: Int) = convs.values.filter { uid in it.members }.sumOf { c ->
        val read = c.lastRead[uid] ?: 0
        msgs.count { it.convId == c.id && it.id > read && it.senderId != uid }
    }

    private fun messageRoutes() {
        on("message/conversations") { r ->
            arr(convs.values.filter { r.uid in it.members }.sortedByDescending { it.updatedAt }.map { convJson(it, r.uid) })
        }
        on("message/conv_create") { r ->
            val type = r.str("type") ?: "single"
            if (type != "single" && type != "group") fail(400, "会话类型只能是 single 或 group")
            val ids = r.body.optJSONArray("members")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
            val others = ids.filter { it != r.uid }.distinct().onEach { user(it) }
            if (others.isEmpty()) fail(400, "请选择会话成员")
            if (type == "single") {
                if (others.size != 1) fail(400, "私聊只能选择一位成员")
                convs.values.firstOrNull { it.type == "single" && it.members == setOf(r.uid, others[0]) }
                    ?.let { return@on convJson(it, r.uid) }
            }
            val c = Conv(next("conv", 201), "c-" + hex(8), type, r.str("name") ?: if (type == "group") "群聊" else "",
                r.uid, (others + r.uid).toMutableSet(), ts())
            convs[c.id] = c
            convJson(c, r.uid)
        }
        on("message/send") { r ->
            val c = conv(r)
            val content = r.body.optString("content", "").trim()
            val type = r.str("msg_type") ?: "text"
            val attach = r.str("attachment_url")
            if (content.isEmpty() && attach == null) fail(400, "消息不能为空")
            if (content.length > 2000) fail(400, "消息过长")
            val reply = r.int("reply_to") ?: 0
            if (reply > 0 && msgs.none { it.id == reply && it.convId == c.id }) fail(404, "被回复的消息不存在")
            val m = Msg(next("msg", 1001), c.id, r.uid, type, content, attach, reply, ts())
            msgs.add(m); c.updatedAt = m.at; c.lastRead[r.uid] = m.id
            msgJson(m)
        }
        on("message/history") { r ->
            val c = conv(r); val limit = (r.int("limit") ?: 50).coerceIn(1, 200)
            val list = msgs.filter { it.convId == c.id }
            list.lastOrNull()?.let { c.lastRead[r.uid] = it.id }
            arr(list.takeLast(limit).map { msgJson(it) })
        }
        on("message/unread") { r ->
            val m = msgUnread(r.uid); val n = notices.count { it.uid == r.uid && !it.read }; val c = chatUnread(r.uid)
            JSONObject().put("messages", m).put("notifications", n).put("chat", c).put("total", m + n + c)
        }
        on("message/notifications") { r ->
            val type = r.str("type")
            arr(notices.filter { it.uid == r.uid && (type == null || it.type == type) }.reversed().map { noticeJson(it) })
        }
        on("message/notif_read") { r ->
            val n = notices.firstOrNull { it.id == r.needInt("id") && it.uid == r.uid } ?: fail(404, "通知不存在")
            n.read = true
            noticeJson(n)
        }
        on("message/notif_read_all") { r ->
            val list = notices.filter { it.uid == r.uid && !it.read }
            list.forEach { it.read = true }
            JSONObject().put("updated", list.size)
        }
        on("chat/convs") { r ->
            val peers = chats.filter { it.from == r.uid || it.to == r.uid }.groupBy { if (it.from == r.uid) it.to else it.from }
            arr(peers.map { (peer, list) -> peer to list.maxByOrNull { it.id }!! }.sortedByDescending { it.second.id }.map { (peer, last) ->
                val u = user(peer)
                JSONObject().put("peer_id", peer).put("uuid", u.uuid).put("real_name", remarks[r.uid to peer] ?: u.realName)
                    .put("username", u.username).put("avatar", u.avatar).put("company", u.company)
                    .put("last_body", last.body.ifBlank { placeholder(last.type) }).put("last_type", last.type).put("last_at", last.at)
                    .put("unread", chats.count { it.from == peer && it.to == r.uid && it.readAt == null })
            })
        }
        on("chat/history") { r ->
            val peer = user(r.needInt("peer_id")).id
            val limit = (r.int("limit") ?: 50).coerceIn(1, 200); val before = r.int("before_id") ?: 0
            val list = chats.filter { (it.from == r.uid && it.to == peer) || (it.from == peer && it.to == r.uid) }
                .filter { before <= 0 || it.id < before }
            JSONObject().put("list", arr(list.takeLast(limit).map { chatJson(it, r.uid) })).put("has_more", list.size > limit)
        }
        on("chat/send") { r ->
            val peer = user(r.needInt("to_user_id")).id
            if (peer == r.uid) fail(400, "不能给自己发消息")
            if (!areFriends(r.uid, peer)) fail(403, "对方还不是你的好友")
            val type = r.str("type") ?: "text"
            val body = r.str("body"); val url = r.str("attach_url"); val meta = r.body.optJSONObject("meta")
            when (type) {
                "text", "emoji" -> if (body == null) fail(400, "消息不能为空")
                "image", "voice" -> if (url == null) fail(400, "缺少附件")
                "invite" -> if (meta?.optString("room_code").isNullOrBlank()) fail(400, "邀请缺少会议号")
                else -> fail(400, "不支持的消息类型：$type")
            }
            if ((body?.length ?: 0) > 2000) fail(400, "消息过长")
            val m = ChatMsg(next("chat", 3001), r.uid, peer, type, body ?: "", url, meta, ts())
            chats.add(m)
            chatJson(m, r.uid)
        }
        on("chat/unread") { r -> JSONObject().put("unread", chatUnread(r.uid)) }
        on("chat/read") { r ->
            val peer = user(r.needInt("peer_id")).id
            val list = chats.filter { it.from == peer && it.to == r.uid && it.readAt == null }
            val at = ts(); list.forEach { it.readAt = at }
            JSONObject().put("peer_id", peer).put("updated", list.size)
        }
    }

    // ===== billing, attachments =====

    private class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun multipart(body: ByteArray, contentType: String): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: fail(400, "缺少 multipart boundary")
        val delim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val first = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, first, 0).takeIf { it >= 0 } ?: fail(400, "multipart 格式错误")
        pos += first.size
        while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            pos += 2 // CRLF after the delimiter
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).takeIf { it >= 0 } ?: fail(400, "multipart 格式错误")
            val headers = String(body, pos, headEnd - pos, Charsets.UTF_8).split("\r\n").associate {
                it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
            }
            val end = indexOf(body, delim, headEnd + 4).takeIf { it >= 0 } ?: fail(400, "multipart 格式错误")
            val disp = headers["content-disposition"] ?: ""
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
            val file = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            parts.add(Part(name, file, headers["content-type"], body.copyOfRange(headEnd + 4, end)))
            pos = end + delim.size
        }
        return parts
    }

    private fun extOf(name: String?, mime: String): String {
        val ext = name?.substringAfterLast('.', "")?.lowercase() ?: ""
        if (ext.length in 1..5 && ext.all { it.isLetterOrDigit() }) return ext
        return when (mime.lowercase()) {
            "image/jpeg", "image/jpg" -> "jpg"; "image/png" -> "png"; "image/gif" -> "gif"; "image/webp" -> "webp"
            "audio/mp4", "audio/m4a", "audio/aac" -> "m4a"; "audio/mpeg" -> "mp3"; "audio/amr" -> "amr"
            else -> "bin"
        }
    }

    private fun otherRoutes() {
        on("billing/my_subscription") { _ -> null }
        on("billing/orders") { _ -> JSONArray() }
        on("billing/invoices") { _ -> JSONArray() }
        on("attachment/upload") { r ->
            if (!r.contentType.startsWith("multipart/form-data")) fail(400, "请使用 multipart/form-data 上传")
            val parts = multipart(r.raw, r.contentType)
            val file = parts.firstOrNull { it.fileName != null } ?: fail(400, "缺少文件")
            if (file.data.isEmpty()) fail(400, "文件为空")
            if (file.data.size > 10 * 1024 * 1024) fail(413, "文件过大（最大 10MB）")
            val mime = file.contentType?.substringBefore(';')?.trim()?.ifBlank { null } ?: "application/octet-stream"
            val id = next("file", 1)
            val stored = "$id-${hex(4)}.${extOf(file.fileName, mime)}"
            files[stored] = Blob(file.data, mime)
            val extra = JSONObject()
            parts.filter { it.fileName == null }.forEach { extra.put(it.name, String(it.data, Charsets.UTF_8)) }
            JSONObject().put("id", id).put("url", "/files/$stored").put("name", file.fileName).put("size", file.data.size)
                .put("mime", mime).put("field", file.name).put("msg_type", extra.optString("msg_type", "")).put("fields", extra)
        }
    }

    // ===== seed =====

    private fun seed() {
        listOf(users, sessions, refreshes, qrLogins, files, devices, rooms, convs, counters).forEach { (it as MutableMap<*, *>).clear() }
        listOf(relations, notices, products, msgs, chats).forEach { (it as MutableList<*>).clear() }
        remarks.clear()
        val t0 = ts(now() - 30L * 86_400_000)
        fun addUser(id: Int, name: String, real: String, uuid: String, company: String, bio: String) =
            User(id, name, "${name}123", uuid, real, "$name@example.com", "1380000000$id", company, "中国", bio, t0)
                .also { users[id] = it }
        val alice = addUser(1, "alice", "Alice 王", "a11ce000-0000-4000-8000-000000000001", "Zenrerel Lab", "喜欢折腾小车")
        val bob = addUser(2, "bob", "Bob 李", "b0b00000-0000-4000-8000-000000000002", "Maker Space", "硬件爱好者")
        val carol = addUser(3, "carol", "Carol 陈", "ca701000-0000-4000-8000-000000000003", "Robo Club", "")

        relations.add(Relation(next("relation", 301), alice.id, bob.id, "一起玩小车", t0).apply { status = "friend" })
        relations.add(Relation(next("relation", 301), carol.id, alice.id, "你好，我是 Carol，加个好友吧", ts(now() - 3_600_000)))
        notify(alice.id, "system", "欢迎使用 ZENREREL", "绑定你的第一台设备，邀请好友一起控车吧。")

        fun product(key: String, name: String, cat: String, biz: String, chip: String, board: String, panel: String, desc: String) =
            products.add(Product(next("product", 1), key, name, cat, biz, chip, board, panel, desc))
        product("armi-car", "ARMI 智能小车", "robot", "vehicle", "ESP32-C3", "Super Mini", "vehicle", "双电机差速小车")
        product("armi-gpio", "ARMI GPIO 测试板", "devboard", "io", "ESP32-C3", "V1601", "gpio", "引脚测试底板，含 RGB 灯")
        product("armi-cam", "ARMI 摄像头模组", "camera", "vision", "ESP32-S3", "CAM", "camera", "摄像头模组，预览未开放")
        product("legacy-car", "经典遥控小车", "robot", "vehicle", "ESP8266", "NodeMCU", "legacy_car", "旧款小车，兼容 MOV/S")

        fun addDevice(sn: String, name: String, owner: Int, product: Int, pair: String) =
            Device(next("device", 101), sn, name, owner, products[product], pair, t0)
                .also { it.history.add(0L to state(it)); devices[it.id] = it }
        addDevice("ARMI-C001", "小车一号", alice.id, 0, "PAIR-C001")
        val gpio = addDevice("ARMI-G001", "GPIO 测试板", alice.id, 1, "PAIR-G001")
        addDevice("ARMI-K001", "客厅摄像头", alice.id, 2, "PAIR-K001")
        val bobCar = addDevice("ARMI-C002", "Bob 的小车", bob.id, 0, "PAIR-C002")
        bobCar.acl[alice.id] = "control"
        addDevice("ARMI-0001", "ARMI-0001", 0, 0, "PAIR-0001").apply { provision = "pending" }
        fun pin(seq: Int, label: String, g: Int, name: String, kind: String, dir: String = "out", note: String? = null) =
            gpio.pins.put(JSONObject().put("seq", seq).put("label", label).put("gpio", g).put("name", name).put("kind", kind)
                .put("direction", dir).put("default_mode", if (dir == "in") "in" else "out").put("note", note))
        (0..4).forEach { pin(it + 1, "IO$it", it, "通用 IO $it", "io") }
        pin(6, "RGB", 8, "板载 RGB", "rgb", note = "低电平点亮")
        pin(7, "BOOT", 9, "启动脚", "strap", "in", "上电时保持高电平")
        pin(8, "A0", 5, "模拟输入", "adc", "in", "0–3.3V")
        pin(9, "RX", 20, "串口 RX", "uart", "in")
        pin(10, "TX", 21, "串口 TX", "uart")

        val c = Conv(next("conv", 201), "c-a11ceb0b", "single", "", bob.id, mutableSetOf(alice.id, bob.id), t0)
        convs[c.id] = c
        msgs.add(Msg(next("msg", 1001), c.id, bob.id, "text", "嗨 Alice，明天一起测试小车吗？", null, 0, ts(now() - 7_200_000)))
        c.updatedAt = msgs.last().at; c.lastRead[bob.id] = msgs.last().id

        fun chat(from: Int, to: Int, body: String, agoMs: Long) =
            ChatMsg(next("chat", 3001), from, to, "text", body, null, null, ts(now() - agoMs)).also { chats.add(it) }
        chat(alice.id, bob.id, "Bob，小车到了吗？", 5_400_000).readAt = ts(now() - 5_000_000)
        chat(bob.id, alice.id, "到了，今晚一起控车？", 1_800_000)
    }

    init {
        authRoutes(); friendRoutes(); deviceRoutes(); meetingRoutes(); messageRoutes(); otherRoutes()
        seed()
    }
}
