/*
 * Edits the user's profile. onCreate builds an avatar box, a change-avatar button, a label and
 * EditText for each entry in fields (stored in inputs under the server field name), a save button
 * and a status line, then calls load. load fills the avatar and inputs from AuthApi.me; save sends
 * every input, trimmed. Picking an avatar reads the image, uploads it, saves the returned URL into
 * the profile and then reloads.
 */
package com.zenrerel.app.ui.profile

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.AttachmentApi
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.dto.ProfileDto
import com.zenrerel.app.ui.widget.UiKit

/** 编辑资料：昵称等字段经 AuthApi.profileUpdate 保存，头像经 AttachmentApi.uploadAvatar 上传。 */
class ProfileEditActivity : AppCompatActivity() {

    /** 服务端字段名 → 标签。 */
    private val fields = listOf("real_name" to "昵称", "company" to "公司", "country" to "地区", "bio" to "简介")
    /**
     * Filled in onCreate from the keys in fields; save sends every key here, so adding an entry to
     * fields adds it to the update request.
     */
    private val inputs = mutableMapOf<String, EditText>()
    private lateinit var status: TextView
    private lateinit var avatarBox: LinearLayout

    /**
     * Registered as a field initializer, before the activity is started, as the Activity Result
     * API requires.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The whole image is read into memory; if the stream cannot be opened, the pick is dropped
        // without any message.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@registerForActivityResult
        // Falls back to image/jpeg when the resolver reports no type.
        val mime = contentResolver.getType(uri) ?: "image/jpeg"
        status.text = "头像上传中…"
        // The file extension is the MIME subtype, so "image/png" gives "avatar.png".
        AttachmentApi.uploadAvatar(bytes, "avatar." + mime.substringAfter('/'), mime) { r ->
            r.onSuccess { url ->
                AuthApi.profileUpdate(mapOf("avatar" to url)) { u ->
                    u.onSuccess { status.text = "头像已更新"; load() }.onFailure { status.text = it.message }
                }
            }.onFailure { status.text = it.message ?: "上传失败" }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.page_bg)) }
        root.addView(UiKit.appBar(ctx, "编辑资料", showBack = true) { finish() })
        val card = UiKit.roundedCard(ctx)
        avatarBox = LinearLayout(ctx)
        card.addView(avatarBox)
        card.addView(UiKit.actionButton(ctx, "更换头像", false) { pickAvatar.launch("image/*") })
        fields.forEach { (key, label) ->
            card.addView(UiKit.text(ctx, label, 13f, getColor(R.color.sub)))
            card.addView(EditText(ctx).also { inputs[key] = it })
        }
        card.addView(UiKit.actionButton(ctx, "保存") { save() })
        status = UiKit.text(ctx, "", 13f, getColor(R.color.sub))
        card.addView(status)
        root.addView(ScrollView(ctx).apply { addView(card) })
        setContentView(root)
        load()
    }

    private fun load() {
        AuthApi.me { r ->
            r.onSuccess { j ->
                val p = ProfileDto.from(j) ?: return@onSuccess
                // The box is cleared first so each load shows one avatar, not a growing row.
                avatarBox.removeAllViews()
                avatarBox.addView(UiKit.avatar(this, p.realName?.takeIf { it.isNotBlank() } ?: p.username, 64, p.avatar))
                // These keys have to match those in fields; a missing key makes the safe call do
                // nothing.
                inputs["real_name"]?.setText(p.realName)
                inputs["company"]?.setText(p.company)
                inputs["country"]?.setText(p.country)
                inputs["bio"]?.setText(p.bio)
            }.onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    private fun save() {
        status.text = "保存中…"
        // Every field is sent, so a cleared input is sent as an empty string rather than being
        // left out.
        AuthApi.profileUpdate(inputs.mapValues { it.value.text.toString().trim() }) { r ->
            r.onSuccess { status.text = "已保存" }.onFailure { status.text = it.message ?: "保存失败" }
        }
    }
}
