/*
 * Builds the profile tab screen in code and fills a scrollable area with cards and row groups once
 * profile data arrives. onCreate lays out the fixed frame of app bar, status line, scroll area and
 * bottom bar, and keeps the status text and container for later use. onResume calls load, which
 * sends three independent requests. Each successful callback stores its value in a field and calls
 * render. render rebuilds the whole container from those fields, so the screen shows whichever
 * results have arrived so far.
 */
package com.zenrerel.app.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zenrerel.app.R
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.local.UiPrefs
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.ChatApi
import com.zenrerel.app.data.remote.FriendApi
import com.zenrerel.app.data.remote.dto.ProfileDto
import com.zenrerel.app.ui.login.LoginActivity
import com.zenrerel.app.ui.widget.ThemeController
import com.zenrerel.app.ui.widget.UiKit.AppTab
import com.zenrerel.app.ui.widget.UiKit.Ico
import com.zenrerel.app.ui.widget.UiKit.RowEntry
import com.zenrerel.app.ui.widget.UiKit.actionButton
import com.zenrerel.app.ui.widget.UiKit.appBar
import com.zenrerel.app.ui.widget.UiKit.avatar
import com.zenrerel.app.ui.widget.UiKit.bottomBar
import com.zenrerel.app.ui.widget.UiKit.dp
import com.zenrerel.app.ui.widget.UiKit.gotoTab
import com.zenrerel.app.ui.widget.UiKit.groupList
import com.zenrerel.app.ui.widget.UiKit.roundedCard
import com.zenrerel.app.ui.widget.UiKit.text

/** “我的”页：个人资料 / 扫码上电脑 / 好友与聊天 / 账单与外观 / 退出登录。 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Shows the loading text, or the failure message if the profile request fails; it is cleared
     * once the profile has rendered.
     */
    private lateinit var status: TextView
    private lateinit var container: LinearLayout
    /**
     * Stays null until AuthApi.me succeeds, and render returns at once while it is null, so badge
     * counts that arrive earlier wait for the profile.
     */
    private var profile: ProfileDto? = null
    /**
     * Pending friend requests, taken as the size of the first element of the requests result and
     * shown as the badge on the new-friends row; it stays 0 if the call fails.
     */
    private var reqCount = 0
    /**
     * Unread chat count shown as the chat row's badge; a failed call keeps the previous value.
     */
    private var chatUnread = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getColor(R.color.page_bg))
        }
        root.addView(appBar(ctx, "我的", showSearchAdd = false))

        status = text(ctx, "加载中…", 13f, getColor(R.color.sub)).also {
            root.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 0))
                addView(it)
            })
        }

        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val sv = ScrollView(ctx).apply {
            // Height 0 with weight 1 makes the scroll view take all the space between the status
            // row and the bottom bar, which keeps the bottom bar pinned to the bottom.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
            addView(container)
        }
        root.addView(sv)
        root.addView(bottomBar(ctx, AppTab.PROFILE) { gotoTab(this, it) })
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the profile and counts when the user comes back from
        // the screens opened below.
        load()
    }

    private fun load() {
        status.text = "加载中…"
        AuthApi.me { r ->
            r.onSuccess { profile = ProfileDto.from(it); render(); status.text = "" }
                .onFailure { status.text = it.message ?: "加载失败" }
        }
        // Failures of both count requests are ignored silently, and only the profile request
        // reports errors.
        FriendApi.requests { r -> r.onSuccess { reqCount = it.first.size; render() } }
        ChatApi.unread { r -> r.onSuccess { chatUnread = it; render() } }
    }

    /**
     * Falls back to the username when realName is null or blank, so a realName of "  " shows the
     * username.
     */
    private fun displayName(p: ProfileDto) = p.realName?.takeIf { it.isNotBlank() } ?: p.username

    private fun render() {
        val p = profile ?: return
        // Clearing first is required because render can run up to three times per load, and
        // without it the cards would stack up as duplicates.
        container.removeAllViews()
        val ctx: Context = this

        // —— 个人资料卡（头像 + 二维码）——
        container.addView(roundedCard(ctx, 16, 12).apply {
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(avatar(ctx, displayName(p), 64, p.avatar))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // Weight 1 gives the text column the width left between the avatar and the QR
                    // glyph.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    addView(text(ctx, displayName(p), 18f, bold = true).apply {
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    })
                    addView(text(ctx, "微信号：${p.username}", 12f, getColor(R.color.sub)))
                    // The bio line is added only when the bio is present and not blank.
                    p.bio?.takeIf { it.isNotBlank() }?.let {
                        addView(text(ctx, it, 12f, getColor(R.color.sub)))
                    }
                })
                addView(TextView(ctx).apply {
                    text = "▦"
                    setTextColor(getColor(R.color.sub))
                    textSize = 20f
                    setOnClickListener { startActivity(Intent(ctx, MyQrActivity::class.java)) }
                })
            })
        })

        // —— 扫一扫 / 上电脑 / 加好友 ——
        container.addView(groupList(ctx, listOf(
            RowEntry(Ico.GREEN, "扫", "扫一扫 · 登录电脑版") { startActivity(Intent(ctx, ScanActivity::class.java)) },
            RowEntry(Ico.BLUE, "码", "我的二维码") { startActivity(Intent(ctx, MyQrActivity::class.java)) },
            RowEntry(Ico.BLUE, "友", "扫一扫加好友") { startActivity(Intent(ctx, ScanActivity::class.java)) },
        )))

        // —— 小车 / 聊天 / 好友 ——
        container.addView(groupList(ctx, listOf(
            RowEntry(Ico.ORANGE, "车", "一起开小车", "开控制室") {
                startActivity(Intent(ctx, com.zenrerel.app.ui.meet.MeetListActivity::class.java))
            },
            RowEntry(Ico.PURPLE, "聊", "好友聊天", badge = chatUnread) {
                startActivity(Intent(ctx, com.zenrerel.app.ui.chat.ChatListActivity::class.java))
            },
            RowEntry(Ico.GREEN, "加", "我的好友") {
                startActivity(Intent(ctx, com.zenrerel.app.ui.friends.FriendListActivity::class.java))
            },
            RowEntry(Ico.GRAY, "新", "新的朋友", badge = reqCount) {
                startActivity(Intent(ctx, com.zenrerel.app.ui.friends.FriendRequestsActivity::class.java))
            },
        )))

        // —— 账单 / 资料 / 外观 ——
        container.addView(groupList(ctx, listOf(
            RowEntry(Ico.TEAL, "阅", "账单与订阅") {
                startActivity(Intent(ctx, com.zenrerel.app.ui.profile.BillingActivity::class.java))
            },
            RowEntry(Ico.TEAL, "编", "编辑资料") {
                startActivity(Intent(ctx, ProfileEditActivity::class.java))
            },
            RowEntry(Ico.GRAY, "貌", "外观模式", ThemeController.label()) { pickTheme() },
        )))

        // The background, text colour and margins are set on the button after actionButton returns
        // it.
        container.addView(actionButton(ctx, "退出登录", primary = false) { logout() }.apply {
            setBackgroundColor(getColor(R.color.danger_bg))
            setTextColor(getColor(R.color.err))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(ctx, 20); leftMargin = dp(ctx, 12); rightMargin = dp(ctx, 12)
            }
        })
    }

    private fun pickTheme() {
        val options = listOf("system" to "跟随系统", "dark" to "深色", "light" to "浅色")
        val labels = options.map { it.second }.toTypedArray()
        // This is -1 when the stored mode matches none of the three keys, and then no option is
        // shown as checked.
        val cur = options.indexOfFirst { it.first == UiPrefs.themeMode }
        AlertDialog.Builder(this).setTitle("外观模式")
            .setSingleChoiceItems(labels, cur) { d, which ->
                UiPrefs.themeMode = options[which].first
                // The preference is saved before the theme is applied.
                ThemeController.apply()
                d.dismiss()
                // recreate rebuilds this activity under the new theme, and render then reads the
                // updated label for the appearance row.
                recreate()
            }
            .setNegativeButton("取消", null).show()
    }

    private fun logout() {
        // The server response is ignored, and the local token is cleared right away whatever the
        // outcome.
        AuthApi.logout { }                       // 结果忽略
        TokenStore.clear()
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this screen, so pressing back on the login screen does not return to
        // it.
        finish()
    }
}
