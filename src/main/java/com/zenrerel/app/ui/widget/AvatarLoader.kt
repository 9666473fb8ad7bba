/*
 * Downloads images on a thread pool, downsamples them and crops them into square rounded-corner
 * bitmaps for an ImageView. load checks the memory cache first; otherwise decodeRounded fetches
 * the bytes, picks a scale with calcInSample and hands the result to roundedRect. The bitmap is
 * then posted back to the main thread, where the view's tag decides whether it is still wanted.
 */
package com.zenrerel.app.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.zenrerel.app.data.remote.ApiClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** 圆角矩形头像加载器（圆角半径为边长的 0.18）。 */
object AvatarLoader {
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newCachedThreadPool()
    /**
     * Counted in bytes, so it holds up to one eighth of the heap limit.
     */
    private val cache = object : LruCache<String, Bitmap>(maxMem() / 8) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private fun maxMem() = (Runtime.getRuntime().maxMemory()).toInt()

    fun load(ctx: Context, iv: ImageView, path: String?, sizePx: Int) {
        val url = ApiClient.fullUrl(path)
        if (url.isNullOrBlank()) return
        // A result that arrives after the view was tagged with another URL is dropped.
        iv.tag = url
        cache.get(url)?.let { main.post { if (iv.tag == url) iv.setImageBitmap(it) }; return }
        io.execute {
            val bmp = decodeRounded(url, sizePx)
            main.post {
                if (iv.tag == url && bmp != null) {
                    cache.put(url, bmp); iv.setImageBitmap(bmp)
                }
            }
        }
    }

    /**
     * Returns null on any failure, and the connection is always disconnected.
     */
    private fun decodeRounded(url: String, size: Int): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            // This bounds-only pass reads the size without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            opts.inSampleSize = calcInSample(opts.outWidth, opts.outHeight, size)
            opts.inJustDecodeBounds = false
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
            roundedRect(src, size)
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    /**
     * For example, 1000×600 at size 200 gives min(5, 3) = 3, while unknown or already small images
     * get 1.
     */
    private fun calcInSample(w: Int, h: Int, size: Int): Int {
        if (w <= 0 || h <= 0) return 1
        if (w <= size && h <= size) return 1
        return maxOf(1, minOf(w / size, h / size))
    }

    private fun roundedRect(src: Bitmap, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The shader scales the bitmap so its shorter side fills the square and centres it,
            // cropping the longer side.
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                val k = size / minOf(src.width, src.height).toFloat()
                setLocalMatrix(Matrix().apply { setScale(k, k); postTranslate((size - src.width * k) / 2, (size - src.height * k) / 2) })
            }
        }
        // For example, size 100 gives an 18 px corner radius.
        val r = size * 0.18f
        val path = Path().apply { addRoundRect(0f, 0f, size.toFloat(), size.toFloat(), r, r, Path.Direction.CW) }
        c.clipPath(path); c.drawPaint(paint)
        if (src != out) src.recycle()
        return out
    }
}
