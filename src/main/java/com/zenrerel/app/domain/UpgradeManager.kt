/*
 * Runs an in-app update: it fetches release metadata, and if its version code beats the installed
 * one, it posts a dialog whose update button starts the download. The download runs on a cached
 * thread pool, streams the APK into one fixed file under filesDir, and posts percentages to a
 * non-cancelable progress dialog. The file must then pass an optional MD5 match and a
 * signing-certificate match with the installed package before the system installer opens it
 * through a FileProvider URI. All UI work goes through the main-looper Handler; download errors
 * end in a toast, and check errors end in silence.
 */
package com.zenrerel.app.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.zenrerel.app.data.remote.UpgradeApi
import com.zenrerel.app.data.remote.dto.UpdateInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内更新：从云端拉取元数据 → 下载 APK → 校验 → 调起系统安装器。
 */
object UpgradeManager {

    /**
     * The property is re-read on every access, so it can change the base at runtime. This base is
     * used only when the metadata gives neither apkUrl nor baseUrl.
     */
    private val CN_BASE get() = System.getProperty("zenrerel.upgrade.base", "https://downloads.example/app/downloads/")
    private const val DOWNLOAD_DIR = "updates"
    /**
     * The name is fixed, so each download overwrites the previous file in filesDir/updates.
     */
    private const val APK_NAME = "zenrerel-update.apk"

    /**
     * Dialogs and toasts are only touched through this Handler, because downloadApk runs on io and
     * the metadata callback's thread is not relied on.
     */
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newCachedThreadPool()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** 检查更新；有新版本时主线程弹出 Dialog（失败静默）。 */
    fun checkAndPrompt(activity: Activity) {
        // A null payload or a failure ends with no UI at all.
        UpgradeApi.latest { result ->
            result
                .onSuccess { info ->
                    if (info == null) return@onSuccess
                    // Only a strictly higher remote code prompts; remote 42 against local 42 shows
                    // nothing. If the local lookup fails it returns 0, so any positive remote code
                    // prompts.
                    if (info.versionCode <= localVersionCode(activity)) return@onSuccess
                    main.post { showUpdateDialog(activity, info) }
                }
                .onFailure { /* 静默 */ }
        }
    }

    private fun localVersionCode(ctx: Context): Long {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // From API 28 longVersionCode is used; older releases only expose the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Exception) {
            0L
        }
    }

    private fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        // Skips the dialog if the activity began finishing while the metadata request was in
        // flight.
        if (activity.isFinishing) return
        // A size of zero or less omits the suffix; 5_242_880 bytes renders as " · 5.0 MB".
        val sizeText = if (info.size > 0) " · ${formatSize(info.size)}" else ""
        val message = buildString {
            if (info.notes.isNotBlank()) append(info.notes).append("\n\n")
            append("版本：v${info.versionName}$sizeText")
        }
        // For a forced update there is no negative button and the dialog cannot be cancelled,
        // which leaves only the update button.
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 v${info.versionName}")
            .setMessage(message)
            .setPositiveButton("立即更新") { _, _ -> startDownload(activity, info) }
            .apply { if (!info.force) setNegativeButton("以后再说", null) }
            .setCancelable(!info.force)
            .show()
    }

    private fun startDownload(activity: Activity, info: UpdateInfo) {
        // The progress dialog stays up until downloadApk posts either success or an error.
        val progress = AlertDialog.Builder(activity)
            .setTitle("下载更新")
            .setMessage("准备下载…")
            .setCancelable(false)
            .show()
        io.execute { downloadApk(info, activity, progress) }
    }

    /**
     * Runs on io. Every exception ends in the single catch: HTTP errors, an empty body, and the
     * check failures thrown below. That catch reports on the main thread.
     */
    private fun downloadApk(info: UpdateInfo, activity: Activity, progress: AlertDialog) {
        try {
            val url = resolveUrl(info)
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("响应为空")
                val dir = File(activity.filesDir, DOWNLOAD_DIR).apply { mkdirs() }
                val apk = File(dir, APK_NAME)
                // If the server sends no length this is -1. In that case no percentages are posted
                // and the dialog keeps "准备下载…".
                val total = body.contentLength()
                var downloaded = 0L
                body.byteStream().use { input ->
                    FileOutputStream(apk).use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            downloaded += n
                            if (total > 0) {
                                // Multiplying before dividing keeps integer precision: 3_000_000
                                // of 6_000_000 bytes gives 50. One post is queued per buffer read.
                                val pct = (downloaded * 100 / total).toInt()
                                main.post { updateProgress(progress, pct) }
                            }
                        }
                    }
                }
                // The MD5 check is skipped when the metadata has none. The comparison ignores
                // case, since md5() emits lowercase hex.
                if (info.md5.isNotBlank() && !md5(apk).equals(info.md5, ignoreCase = true)) {
                    apk.delete()
                    throw IOException("安装包校验失败（MD5 不一致）")
                }
                // Runs only after the file streams are closed. A mismatch deletes the file so that
                // a rejected package is not left on disk.
                if (!isSignedLikeInstalledApp(activity, apk)) {
                    apk.delete()
                    throw IOException("安装包校验失败（签名不一致）")
                }
                // The progress dialog is dismissed before the installer is launched on the main
                // thread.
                main.post {
                    if (progress.isShowing) progress.dismiss()
                    install(activity, apk)
                }
            }
        } catch (e: Exception) {
            // A null e.message falls back to a generic network-error text in showDownloadError.
            main.post { showDownloadError(progress, activity, e) }
        }
    }

    private fun updateProgress(progress: AlertDialog, pct: Int) {
        if (progress.isShowing) progress.setMessage("下载中… $pct%")
    }

    private fun showDownloadError(progress: AlertDialog, activity: Activity, e: Exception) {
        if (progress.isShowing) progress.dismiss()
        Toast.makeText(activity, "更新下载失败：${e.message ?: "网络错误"}", Toast.LENGTH_LONG).show()
    }

    private fun install(ctx: Context, apk: File) {
        // The authority must match a FileProvider declared as packageName + ".fileprovider" whose
        // paths cover filesDir/updates, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the APK through the content URI, so it needs read permission.
            // NEW_TASK lets a non-activity Context start the installer.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }
        ctx.startActivity(intent)
    }

    /**
     * A full apkUrl wins; otherwise baseUrl + apkFile is used, then the default base + apkFile.
     * The pieces are concatenated as-is, so a base needs its trailing slash.
     */
    private fun resolveUrl(info: UpdateInfo): String = when {
        info.apkUrl.isNotBlank() -> info.apkUrl
        info.baseUrl.isNotBlank() -> info.baseUrl + info.apkFile
        else -> CN_BASE + info.apkFile
    }

    /**
     * Returns false on any exception or missing data. The archive's package name must also equal
     * the running app's.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != ctx.packageName) return false
                val info = archive.signingInfo ?: return false
                // With several signers, every signer must be one the installed package holds. With
                // a single signer, any certificate in its rotation history that matches is enough.
                if (info.hasMultipleSigners()) {
                    val signers = info.apkContentsSigners ?: return false
                    signers.isNotEmpty() && signers.all {
                        pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                } else {
                    val history = info.signingCertificateHistory ?: return false
                    history.any {
                        pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                    }
                }
            } else {
                // Before API 28 the archive's signature set must be non-empty and exactly equal
                // the installed package's set.
                val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != ctx.packageName) return false
                val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                val archiveSigs = archive.signatures?.toSet().orEmpty()
                archiveSigs.isNotEmpty() && archiveSigs == installed.signatures?.toSet().orEmpty()
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 32-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun formatSize(bytes: Long): String {
        // Sizes of at least 1 MiB show one decimal in MB; smaller sizes show whole KB by integer
        // division. For example, 1_500_000 bytes gives "1.4 MB" and 900_000 gives "878 KB".
        val mb = bytes / 1_048_576.0
        return if (mb >= 1) String.format("%.1f MB", mb) else "${bytes / 1024} KB"
    }
}
