/*
 * Shows the signed-in user's devices: two entry buttons, a status line, a container of section
 * cards and a bottom tab bar. Data is loaded in onResume, so coming back from binding or control
 * screens refetches the list. load clears the container, then adds an own-devices card, a shared
 * card when there are shared devices, and an empty state when both lists are empty. Each device
 * row opens ControlActivity with the device id and name as extras.
 */
package com.zenrerel.app.ui.devices

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.domain.UpgradeManager
import com.zenrerel.app.ui.catalog.DirectoryActivity
import com.zenrerel.app.ui.control.ControlActivity
import com.zenrerel.app.ui.widget.UiKit

/** 登录后的设备大厅：我的设备与共享设备，入口到附近绑定与型号目录。 */
class DeviceListActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.page_bg)) }
        root.addView(UiKit.appBar(ctx, "我的设备"))
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 12), 0) }
        val entries = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Both entry buttons get zero width and weight 1, so they split the row evenly; the second
        // adds a start margin as the gap.
        entries.addView(UiKit.actionButton(ctx, "添加设备") { startActivity(Intent(ctx, NearbyActivity::class.java)) }
            .apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        entries.addView(UiKit.actionButton(ctx, "型号目录", false) { startActivity(Intent(ctx, DirectoryActivity::class.java)) }
            .apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = UiKit.dp(ctx, 8) } })
        body.addView(entries)
        status = UiKit.text(ctx, "", 13f, getColor(R.color.sub))
        body.addView(status)
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(container)
        // Height 0 with weight 1 lets the scroll area take the space left between the app bar and
        // the bottom bar, which keeps the bar pinned at the bottom.
        root.addView(ScrollView(ctx).apply { addView(body) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(UiKit.bottomBar(ctx, UiKit.AppTab.DEVICES) { UiKit.gotoTab(this, it) })
        setContentView(root)
        // Runs once per creation, not on every resume.
        UpgradeManager.checkAndPrompt(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the list each time the screen becomes visible again, including
        // the first time after onCreate.
        load()
    }

    private fun load() {
        // A placeholder until the callback replaces it; success clears it.
        status.text = "加载中…"
        DeviceApi.list { r ->
            r.onSuccess { b ->
                status.text = ""
                container.removeAllViews()
                // The heading uses the server's total, not the list size, and this card is added
                // even when mine is empty, so a user with no devices sees "我的设备（0）" above the
                // empty state.
                section("我的设备（${b.total}）", b.mine)
                // The shared card is skipped entirely when nothing is shared; its count comes from
                // sharedTotal.
                if (b.shared.isNotEmpty()) section("共享给我（${b.sharedTotal}）", b.shared)
                if (b.mine.isEmpty() && b.shared.isEmpty())
                    container.addView(UiKit.emptyState(this, R.drawable.face_smile, "还没有设备", "点「添加设备」通过蓝牙绑定"))
            }.onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    private fun section(title: String, list: List<DeviceDto>) {
        val card = UiKit.sectionCard(this, title)
        list.forEach { d ->
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, UiKit.dp(context, 8), 0, UiKit.dp(context, 8))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    addView(UiKit.text(context, d.name, 15f, bold = true))
                    // Joins only the non-null parts with " · ", and the owner name only for
                    // devices the user does not own: a shared device reads "<product> · <id> ·
                    // <owner>", an owned one "<product> · <id>".
                    addView(UiKit.text(context, listOfNotNull(d.productName, d.deviceId, d.ownerName?.takeIf { !d.isOwner })
                        .joinToString(" · "), 12f, getColor(R.color.sub)))
                })
                // Any status other than exactly "online", null included, shows the offline pill.
                addView(UiKit.pill(context, d.status == "online", if (d.status == "online") "在线" else "离线"))
                setOnClickListener {
                    startActivity(Intent(context, ControlActivity::class.java)
                        .putExtra(ControlActivity.EXTRA_ID, d.id).putExtra(ControlActivity.EXTRA_NAME, d.name))
                }
            })
        }
        container.addView(card)
    }
}
