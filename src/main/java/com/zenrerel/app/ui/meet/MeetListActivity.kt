/*
 * Shows the user's meetings in a scrolling list and offers two ways in: starting a meeting on one
 * of their devices, or joining one by its code. onCreate builds the views by hand, then starts
 * loadDevices and loadMine, and loadMine runs again on every onResume. The devices list filled by
 * loadDevices is shared state that pickDeviceAndCreate reads and indexes into. Both the create
 * path and the join path end in enterRoom, which opens MeetRoomActivity with the room id. Join can
 * instead show a waiting notice, or reopen the join dialog to ask for a password.
 */
package com.zenrerel.app.ui.meet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.MeetingApi
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.data.remote.dto.MineRoomDto
import com.zenrerel.app.ui.widget.UiKit
import org.json.JSONObject

/**
 * 会议入口：列出进行中的会议。
 *   · 加入：输入会议号 + 可选密码，密码错误时引导补填；
 *   · 创建：选设备 → 会议名称 + 可选密码 + 是否开启等候室；
 *   · 点击行进入会议房间，进行中标签醒目。
 */
class MeetListActivity : AppCompatActivity() {

    /**
     * Key of an optional launch extra. When present and not blank, onCreate trims and uppercases
     * it and joins that room at once with no password.
     */
    companion object { const val EXTRA_ROOM_CODE = "room_code" }

    private lateinit var status: TextView
    private lateinit var container: LinearLayout
    /**
     * Filled asynchronously by loadDevices and cleared and refilled on each success, so a failed
     * load keeps whatever was there before.
     */
    private val devices = mutableListOf<DeviceDto>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 16))
        }
        root.addView(UiKit.text(ctx, "会议室", 20f, bold = true))
        // 顶部操作：发起会议 / 加入会议
        val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val btnCreate = UiKit.actionButton(ctx, "发起会议", primary = true) { pickDeviceAndCreate() }
        val btnJoin = UiKit.actionButton(ctx, "输入会议号", primary = false) { showJoinDialog() }
        // Both buttons get width 0 and weight 1, so they split the bar evenly, and the 8dp right
        // margin separates them.
        btnCreate.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { rightMargin = UiKit.dp(ctx, 8) }
        btnJoin.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        bar.addView(btnCreate); bar.addView(btnJoin)
        root.addView(bar)
        status = UiKit.text(ctx, "加载中…", 13f, getColor(R.color.sub)).also { root.addView(it) }
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val sv = ScrollView(ctx).apply {
            // Height 0 with weight 1 lets the scroll area take the space left below the title,
            // button bar and status line.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f); addView(container)
        }
        root.addView(sv)
        setContentView(root)
        loadDevices()
        // onResume follows onCreate, so on first launch the meeting list is requested twice. A
        // launch code then triggers join right after these requests start.
        loadMine()
        // 带会议号启动时自动加入
        intent.getStringExtra(EXTRA_ROOM_CODE)?.takeIf { it.isNotBlank() }?.let { code ->
            join(code.trim().uppercase(), null)
        }
    }

    override fun onResume() { super.onResume(); loadMine() }  // 回到页面时刷新会议列表

    private fun loadDevices() {
        // Only success is handled. On failure the list stays as it was, and pickDeviceAndCreate
        // retries the load when it finds the list empty.
        DeviceApi.list { r ->
            r.onSuccess { (list, _) -> devices.clear(); devices.addAll(list) }
        }
    }

    private fun loadMine() {
        status.text = "加载中…"
        MeetingApi.mine { r ->
            r.onSuccess {
                // render runs before the status text is set. For three rooms the status reads "共 3
                // 间会议"; for none, render has already shown the empty-state view.
                render(it); status.text = if (it.isEmpty()) "还没有进行中的会议" else "共 ${it.size} 间会议"
            }
            // Falls back to a generic text when the error carries no message.
            r.onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    private fun render(list: List<MineRoomDto>) {
        // Clearing first stops cards from piling up, since this runs on every refresh.
        container.removeAllViews()
        if (list.isEmpty()) {
            container.addView(UiKit.emptyState(this, R.drawable.face_think, "暂无会议",
                "选一台设备发起会议，或凭会议号加入好友的会议"))
            return
        }
        for (r in list) {
            val card = UiKit.roundedCard(this)
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val left = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            // A null or blank name falls back to a generated title using deviceName, then
            // deviceCode, then the fixed "小车".
            val title = r.name?.takeIf { it.isNotBlank() }
                ?: "一起控 ${r.deviceName ?: r.deviceCode ?: "小车"}"
            left.addView(UiKit.text(this, title, 16f, bold = true))
            // filterNotNull drops a missing device label. Code AB12CD34 with no device info and
            // status "active" gives "会议号 AB12CD34 · 进行中"; any other status shows 已结束.
            val sub = listOf("会议号 ${r.roomCode}", r.deviceName ?: r.deviceCode,
                if (r.status == "active") "进行中" else "已结束")
                .filterNotNull().joinToString(" · ")
            left.addView(UiKit.text(this, sub, 12f, getColor(R.color.sub)))
            row.addView(left)
            // The pill is highlighted for active rooms. It reads 主持人 only when role is exactly
            // "host", and 成员 otherwise.
            row.addView(UiKit.pill(this, r.status == "active", if (r.role == "host") "主持人" else "成员"))
            card.addView(row)
            card.setOnClickListener { enterRoom(r.id) }
            container.addView(card)
        }
    }

    private fun enterRoom(roomId: Int) {
        startActivity(Intent(this, MeetRoomActivity::class.java).putExtra(MeetRoomActivity.EXTRA_ROOM_ID, roomId))
    }

    /** 创建会议：选本人设备 → 标题/密码/等候室。 */
    private fun pickDeviceAndCreate() {
        // Gives feedback and starts a reload, so a later tap may find devices.
        if (devices.isEmpty()) {
            Toast.makeText(this, "设备列表为空，请先绑定设备", Toast.LENGTH_SHORT).show()
            loadDevices(); return
        }
        // Blank names fall back to deviceId. The array keeps the order of devices, so the index i
        // from setItems picks the matching entry.
        val names = devices.map { it.name.ifBlank { it.deviceId } }.toTypedArray()
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("选择要共享的设备")
            .setItems(names) { _, i -> askRoomName(devices[i]) }
            .setNegativeButton("取消", null).show()
    }

    private fun askRoomName(dev: DeviceDto) {
        val ctx: Context = this
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 12), UiKit.dp(ctx, 16), 0)
        }
        // The name is prefilled from the device. The user can clear it, and then null is sent.
        val etName = EditText(ctx).apply { hint = "会议名称（可空）"; setText("一起控 ${dev.name.ifBlank { dev.deviceId }}") }
        box.addView(etName)
        val etPwd = EditText(ctx).apply {
            hint = "会议密码（可空，凭密码进入）"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(etPwd)
        val lobby = android.widget.CheckBox(ctx).apply { text = "开启等候室（主持人放行后入会）" }
        box.addView(lobby)
        androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("发起会议").setView(box)
            .setPositiveButton("创建并进入") { _, _ ->
                val name = etName.text.toString().trim().takeIf { it.isNotBlank() }
                val pwd = etPwd.text.toString().trim().takeIf { it.isNotBlank() }
                MeetingApi.create(dev.id, name, 4, pwd, lobby.isChecked) { r ->
                    r.onSuccess { snap -> snap?.let { enterRoom(it.room.id) } }
                    r.onFailure { Toast.makeText(ctx, it.message ?: "创建失败", Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    /** 加入会议：输会议号 + 密码。命中密码失败可回填重试。 */
    private fun showJoinDialog(codePre: String = "", pwd: String? = null) {
        val ctx: Context = this
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 12), UiKit.dp(ctx, 16), 0)
        }
        val etCode = EditText(ctx).apply {
            // isAllCaps only changes how the code is shown; the code is uppercased again on
            // submit.
            hint = "8 位会议号"; setText(codePre); isAllCaps = true
        }
        box.addView(etCode)
        val etPwd = EditText(ctx).apply {
            hint = "会议密码（如需要）"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            // The password retry passes "", so the field shows up empty but the code is kept.
            if (pwd != null) setText(pwd)
        }
        box.addView(etPwd)
        androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("加入会议").setView(box)
            .setPositiveButton("加入") { _, _ ->
                val code = etCode.text.toString().trim().uppercase()
                // Only codes of at least 6 characters after trimming are sent; the dialog closes
                // either way.
                if (code.length < 6) { Toast.makeText(ctx, "请输入正确的会议号", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val p = etPwd.text.toString().trim().takeIf { it.isNotBlank() }
                join(code, p)
            }
            .setNegativeButton("取消", null).show()
    }

    private fun join(code: String, password: String?) {
        // The success body either flags a waiting-room entry or carries a room object with an id
        // to enter.
        MeetingApi.join(code, password) { r ->
            r.onSuccess { body ->
                if (body?.optBoolean("waiting") == true) {
                    // 开启了等候室：等待主持人放行
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("已提交入会申请")
                        .setMessage("控制室开启了等候室，主持人放行后即可进入。会议号 ${body.optString("room_code", code)}")
                        .setPositiveButton("知道了", null).show()
                } else {
                    // When there is no room object, nothing happens and the user stays on the
                    // list.
                    val room: JSONObject? = body?.optJSONObject("room")
                    room?.getInt("id")?.let { enterRoom(it) }
                }
            }
            r.onFailure {
                val m = it.message ?: "加入失败"
                // The dialog reopens only when no password was sent and the error mentions 密码.
                // Once a password is entered, a further failure shows a toast instead.
                if (m.contains("密码") && password == null) {
                    showJoinDialog(code, "")  // 需要密码时引导补填
                } else {
                    Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
