/*
 * Reads a QR code from a new camera photo or a gallery image and acts on its text. decode turns
 * the image into text, returning null on any failure; handle tries a card code first (opens
 * CardActivity), then a login code (peek, then scan, then a 确认登录 button that confirms), and
 * otherwise a device code that must carry a pair code to be bound. The status line reports each
 * step and any error.
 */
package com.zenrerel.app.ui.profile

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.ui.widget.QrKit
import com.zenrerel.app.ui.widget.UiKit
import java.io.File

/** 扫一扫：拍照或选图识别二维码；电脑登录码走 qr peek/scan/confirm，名片码打开 CardActivity，其余按设备码绑定。 */
class ScanActivity : AppCompatActivity() {

    private lateinit var box: LinearLayout
    private lateinit var status: TextView
    /** The 确认登录 button of the latest scanned login code; a new code replaces it. */
    private var confirm: View? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) handle(decode(uri))
    }

    /**
     * The camera contract returns only a success flag, so the URI given to it is kept here for
     * reading the photo back.
     */
    private var photoUri: Uri? = null
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoUri?.let { handle(decode(it)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.page_bg)) }
        root.addView(UiKit.appBar(ctx, "扫一扫", showBack = true) { finish() })
        box = UiKit.roundedCard(ctx)
        box.addView(UiKit.actionButton(ctx, "拍照识别") {
            // Every shot overwrites the same scan.jpg in the cache directory; the authority has to
            // match the FileProvider the app declares for getUriForFile to work.
            photoUri = FileProvider.getUriForFile(ctx, "$packageName.fileprovider", File(cacheDir, "scan.jpg"))
            takePicture.launch(photoUri!!)
        })
        box.addView(UiKit.actionButton(ctx, "从相册选择二维码", primary = false) { pickImage.launch("image/*") })
        status = UiKit.text(ctx, "", 14f)
        box.addView(status)
        root.addView(box)
        setContentView(root)
    }

    /** 读图片像素并用 zxing 解码；识别不到返回 null。 */
    private fun decode(uri: Uri): String? = runCatching {
        // Any exception here, such as no stream, a null bitmap, or zxing finding no code, is
        // caught by runCatching and becomes null.
        val bmp = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // One ARGB int per pixel; a 4000×3000 photo takes 12,000,000 ints, about 48 MB.
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // The pixels become luminance, HybridBinarizer turns that into black and white, and
        // MultiFormatReader tries the formats it supports.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }.getOrNull()

    private fun handle(text: String?) {
        // The card check comes first, so text that parses as a card is never treated as a login or
        // device code.
        QrKit.parseCard(text)?.let { uuid ->
            startActivity(Intent(this, CardActivity::class.java).putExtra(CardActivity.EXTRA_UUID, uuid)); return
        }
        val code = QrKit.parseLoginCode(text)
        if (code == null) {
            val dev = QrKit.parseDevice(text)
            val pair = dev?.pairCode
            // A device code without a pair code is reported the same way as an unreadable image.
            if (dev == null || pair == null) { status.text = "未识别到二维码"; return }
            status.text = "正在绑定设备 ${dev.deviceId}…"
            DeviceApi.bind(dev.deviceId, pair) { r ->
                r.onSuccess { status.text = "绑定成功，设备已出现在「我的设备」" }.onFailure { status.text = it.message }
            }
            return
        }
        status.text = "正在确认电脑登录…"
        // Scan is sent only after peek succeeds; a peek failure with no message shows 登录码无效.
        AuthApi.qrPeek(code) { p ->
            p.onSuccess {
                AuthApi.qrScan(code) { s ->
                    s.onSuccess {
                        status.text = "电脑端请求登录，确认后生效"
                        // Removes the button from any earlier login code, so only the latest code
                        // can be confirmed.
                        box.removeView(confirm)
                        confirm = UiKit.actionButton(this, "确认登录") {
                            // Confirms the code captured when this button was built.
                            AuthApi.qrConfirm(code) { c -> c.onSuccess { status.text = "已确认登录电脑版" }.onFailure { status.text = it.message } }
                        }.also { box.addView(it) }
                    }.onFailure { status.text = it.message }
                }
            }.onFailure { status.text = it.message ?: "登录码无效" }
        }
    }
}
