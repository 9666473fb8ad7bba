/*
 * Shows the conversation list screen. It also starts new private or group chats and links to the
 * notifications and chat room screens. Each onResume reloads the list from
 * MessageApi.conversations and redraws it in render, so unread counts change after leaving a room.
 * The private-chat and group buttons store a mode in pendingMode and launch PickerActivity. When
 * the picker returns a non-empty id list, createConversation calls MessageApi.convCreate. A
 * created conversation opens ChatRoomActivity directly, and tapping a card opens an existing one.
 */
package com.zenrerel.app.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.MessageApi
import com.zenrerel.app.data.remote.dto.ConversationDto
import com.zenrerel.app.ui.widget.UiKit

/**
 * 「消息」Tab——会话列表：未读角标 + 最新消息时间 + 点击进入会话，
 * 可选人发起私聊或建群，并可进入通知页。
 */
class ChatListActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView
    /**
     * Holds the mode of the last picker launch so the result callback, which only gets ids, knows
     * which kind of conversation to create.
     */
    private var pendingMode = "single"

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started. Cancelled results and empty selections create nothing.
     */
    private val pickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                // A missing extra becomes an empty list rather than null.
                val ids = res.data?.getIntegerArrayListExtra(PickerActivity.EXTRA_IDS) ?: arrayListOf()
                if (ids.isNotEmpty()) createConversation(ids)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = UiKit.dp(ctx, 16); setPadding(p, p, p, p)
        }

        root.addView(UiKit.text(ctx, "消息", 20f, bold = true))
        val bar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        bar.addView(Button(ctx).apply {
            text = "私聊"; setOnClickListener { openPicker("single") }
        })
        bar.addView(Button(ctx).apply {
            text = "建群"; setOnClickListener { openPicker("group") }
        })
        bar.addView(Button(ctx).apply {
            text = "通知"; setOnClickListener {
                startActivity(Intent(this@ChatListActivity, NotificationsActivity::class.java))
            }
        })
        root.addView(bar)
        // 助手入口：尚未接通，点击仅提示
        root.addView(Button(ctx).apply {
            text = "数字员工助手（待接通）"
            setOnClickListener {
                Toast.makeText(this@ChatListActivity,
                    "助手对话待后端打通 OA 员工身份，即将开放", Toast.LENGTH_SHORT).show()
            }
        })
        status = UiKit.text(ctx, "加载中…", 13f, color = 0xFF777777.toInt())
        root.addView(status)
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(ctx).apply {
            // Height 0 with weight 1 lets the list take the space left between the header and the
            // bottom bar, so the bar stays on screen.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(container)
        })
        root.addView(UiKit.bottomBar(ctx, UiKit.AppTab.CHATS) { UiKit.gotoTab(this, it) })
        setContentView(root)
    }

    /**
     * Loading here rather than in onCreate refreshes the list on every return, including after a
     * room is left.
     */
    override fun onResume() { super.onResume(); load() }

    private fun openPicker(mode: String) {
        pendingMode = mode
        pickerLauncher.launch(Intent(this, PickerActivity::class.java).putExtra(PickerActivity.EXTRA_MODE, mode))
    }

    private fun createConversation(memberIds: List<Int>) {
        // Any value other than "group" is treated as "single".
        val mode = if (pendingMode == "group") "group" else "single"
        // Only groups get a name. A private chat sends null and its room title falls back to "私聊"
        // below.
        val name = if (mode == "group") "群聊" else null
        MessageApi.convCreate(mode, memberIds, name) { r ->
            r.onSuccess { json ->
                val id = json?.optInt("id", 0) ?: 0
                if (id > 0) startActivity(
                    Intent(this, ChatRoomActivity::class.java)
                        .putExtra(ChatRoomActivity.EXTRA_ID, id)
                        .putExtra(ChatRoomActivity.EXTRA_TITLE, name ?: "私聊")
                        .putExtra(ChatRoomActivity.EXTRA_TYPE, mode),
                )
            }.onFailure { Toast.makeText(this, it.message ?: "创建会话失败", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun load() {
        status.text = "加载中…"
        MessageApi.conversations { r ->
            r.onSuccess { list->
                render(list)
                // Set after render, so the status text matches the list just drawn.
                status.text = if (list.isEmpty()) "还没有会话，发起私聊或建群吧" else "共 ${list.size} 个会话"
            }.onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    /**
     * A non-blank name wins. Otherwise the type decides the title, so a type "group" with id 7 and
     * a blank name gives "群聊 #7", and any other type gives "私聊 #7".
     */
    private fun titleOf(c: ConversationDto): String =
        c.name?.takeIf { it.isNotBlank() }
            ?: (if (c.type == "group") "群聊 #${c.id}" else "私聊 #${c.id}")

    private fun render(list: List<ConversationDto>) {
        // Cleared first because load runs on every resume, and without this the cards would pile
        // up.
        container.removeAllViews()
        if (list.isEmpty()) {
            container.addView(UiKit.emptyState(this, R.drawable.face_smile,
                "还没有会话", "发起私聊或建群，和伙伴聊聊"))
            return
        }
        list.forEach { c ->
            val ctx: Context = this
            val card = UiKit.roundedCard(ctx)
            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // Width 0 with weight 1 makes the text column take the row's free width and
                    // pushes the unread badge to the right edge.
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(UiKit.text(ctx, titleOf(c), 16f, bold = true))
                    addView(UiKit.text(ctx,
                        c.lastMessage?.takeIf { it.isNotBlank() } ?: "暂无消息",
                        13f, color = 0xFF555555.toInt()))
                    addView(UiKit.text(ctx,
                        UiKit.fmtTime(c.lastMessageAt), 11f,
                        color = 0xFF999999.toInt()))
                })
                // Shown only when unread is positive, so zero or negative counts show no badge.
                if (c.unread > 0) addView(TextView(ctx).apply {
                    text = c.unread.toString()
                    setTextColor(Color.WHITE)
                    setBackgroundColor(getColor(R.color.unread_bg))
                    textSize = 12f
                    setPadding(UiKit.dp(ctx, 8), UiKit.dp(ctx, 2),
                        UiKit.dp(ctx, 8), UiKit.dp(ctx, 2))
                })
            })
            // Passes the same computed title the card shows and the conversation's raw type to the
            // room.
            card.setOnClickListener {
                startActivity(
                    Intent(this@ChatListActivity, ChatRoomActivity::class.java)
                        .putExtra(ChatRoomActivity.EXTRA_ID, c.id)
                        .putExtra(ChatRoomActivity.EXTRA_TITLE, titleOf(c))
                        .putExtra(ChatRoomActivity.EXTRA_TYPE, c.type),
                )
            }
            container.addView(card)
        }
    }
}
