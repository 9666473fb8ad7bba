/*
 * Fetches an update manifest on a cached thread pool, trying each manifest address in order. It
 * reports the first usable "latest" entry through the callback, with baseUrl set to the manifest's
 * directory. The callback runs on the pool thread, not on the caller's thread.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.UpdateInfo
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 版本更新接口。
 * 从固定清单地址取 manifest 的 latest 段。
 * 依次尝试各清单地址, 在后台线程执行。
 */
object UpgradeApi {
    /**
     * This is a getter, so the system-property overrides are read again on every call to latest.
     */
    private val manifestUrls get() = listOf(
        System.getProperty("zenrerel.upgrade.primary", "https://www.downloads-primary.example/app/downloads/manifest.json"),
        System.getProperty("zenrerel.upgrade.secondary", "https://www.downloads-secondary.example/app/downloads/manifest.json")
    )
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val io = Executors.newCachedThreadPool()

    /** 取 latest 版本信息(baseUrl 已设为清单所在目录)。成功返 UpdateInfo, 失败返错误。 */
    fun latest(cb: (Result<UpdateInfo>) -> Unit) {
        io.execute {
            var lastErr: Exception? = null
            for (murl in manifestUrls) {
                try {
                    val req = Request.Builder().url(murl).get().build()
                    client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@use
                        val text = resp.body?.string() ?: ""
                        if (text.isBlank()) return@use
                        val obj = JSONObject(text)
                        val latest = UpdateInfo.from(obj.optJSONObject("latest")) ?: return@use
                        // For an address like "a/b/manifest.json", the base becomes "a/b/".
                        val base = murl.substringBeforeLast("/") + "/"
                        cb(Result.success(latest.copy(baseUrl = base)))
                        // This exits the whole task, so later addresses are not tried once one
                        // succeeds.
                        return@execute
                    }
                } catch (e: Exception) { lastErr = e }
            }
            // If the addresses only gave unusable responses and threw nothing, a generic
            // IllegalStateException is reported instead.
            cb(Result.failure(lastErr ?: IllegalStateException("\u66f4\u65b0\u6e05\u5355\u4e0d\u53ef\u7528")))
        }
    }
}
