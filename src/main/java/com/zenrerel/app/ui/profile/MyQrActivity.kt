/*
 * Shows the signed-in user's card QR code and can save it as a PNG to the shared image collection.
 * onCreate builds the whole view tree in code, then asks AuthApi.me for the profile. On success it
 * fills in the display name, and renderQr encodes the profile uuid and keeps the bitmap in
 * qrBitmap. saveToGallery reads that field, so pressing the button before a code exists only shows
 * a toast. The status line reports each stage: loading, request failure, missing uuid, encoding
 * failure or ready.
 */
package com.zenrerel.app.ui.profile

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.dto.ProfileDto
import com.zenrerel.app.ui.widget.QrKit
import com.zenrerel.app.ui.widget.UiKit

/** 我的二维码：渲染携带 user_uuid 的名片码，保存到系统相册。 */
class MyQrActivity : AppCompatActivity() {

    /**
     * Both views are assigned in onCreate before AuthApi.me is called, so the callback and
     * renderQr can use them.
     */
    private lateinit var qrImage: ImageView
    private lateinit var status: TextView
    /**
     * Set by renderQr and read by saveToGallery; stays null until a uuid has been encoded, and
     * also when encoding returns null.
     */
    private var qrBitmap: Bitmap? = null
    /**
     * Read only for the saved file name; null until the profile request succeeds and parses.
     */
    private var profile: ProfileDto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                UiKit.dp(ctx, 20), UiKit.dp(ctx, 20),
                UiKit.dp(ctx, 20), UiKit.dp(ctx, 20)
            )
        }
        root.addView(UiKit.text(ctx, "我的二维码", 20f, bold = true))

        val card = UiKit.card(ctx)
        val nameText = UiKit.text(ctx, "", 18f, bold = true)
        card.addView(nameText)
        val img = ImageView(ctx).apply {
            val size = UiKit.dp(ctx, 240)
            layoutParams = LinearLayout.LayoutParams(size, size)
            setPadding(0, UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 12))
        }
        qrImage = img
        card.addView(img)
        root.addView(card)

        root.addView(
            Button(ctx).apply {
                text = "保存到相册"
                setOnClickListener { saveToGallery() }
            }
        )
        status = UiKit.text(ctx, "加载中…", 13f, color = 0xFF777777.toInt())
        root.addView(status)
        setContentView(root)

        // Runs once per creation; a failure leaves the image empty and shows the exception
        // message, or a fallback text when it has none.
        AuthApi.me { r ->
            r.onSuccess { body ->
                val p = ProfileDto.from(body)
                profile = p
                if (p != null) {
                    // A null or blank realName, such as "  ", falls back to username.
                    nameText.text = p.realName?.takeIf { it.isNotBlank() } ?: p.username
                    renderQr(p.uuid)
                } else status.text = "加载失败"
            }.onFailure { e -> status.text = e.message ?: "加载失败" }
        }
    }

    private fun renderQr(uuid: String?) {
        if (uuid.isNullOrBlank()) {
            status.text = "账号标识缺失，无法生成二维码"
            return
        }
        // QrKit.cardPayload wraps the uuid before encoding; encode may return null, which is
        // handled below.
        val bmp = QrKit.encode(QrKit.cardPayload(uuid))
        qrBitmap = bmp
        if (bmp == null) { status.text = "二维码生成失败"; return }
        qrImage.setImageBitmap(bmp)
        status.text = "扫描二维码即可添加我为好友"
    }

    private fun saveToGallery() {
        val bmp = qrBitmap
        if (bmp == null) { Toast.makeText(this, "二维码尚未生成", Toast.LENGTH_SHORT).show(); return }
        try {
            val values = ContentValues().apply {
                // The file name uses the username, or "me" when no profile was loaded, so username
                // alice gives zenrerel_card_alice.png.
                put(MediaStore.Images.Media.DISPLAY_NAME, "zenrerel_card_${profile?.username ?: "me"}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // From Android Q the row goes under Pictures/ZENREREL and is marked pending while
                // the bytes are written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ZENREREL")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) { Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show(); return }
            // use closes the stream after compress; a null stream from openOutputStream takes the
            // run branch, shows the failure toast and returns.
            contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                ?: run { Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show(); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing values first means the update changes only IS_PENDING back to 0, which
                // publishes the finished image.
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            }
            Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "保存失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
