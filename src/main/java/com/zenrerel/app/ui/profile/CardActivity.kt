/*
 * Shows another user's profile card, loaded once from AuthApi by uuid or by a positive user id,
 * with action buttons chosen from the card's relation string. onCreate builds a fixed frame of app
 * bar, status line and an empty container, then calls load. render clears and refills only that
 * container from the cached card, so it can run any number of times. Sending a request, accepting
 * one, and each onResume fetch the relation again through FriendApi.status, copy it into the
 * cached card and re-render. Rejecting a request or removing a friend closes the page instead.
 */
package com.zenrerel.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.FriendApi
import com.zenrerel.app.data.remote.dto.CardDto
import com.zenrerel.app.data.remote.dto.Relation
import com.zenrerel.app.ui.chat.ChatPeerActivity
import com.zenrerel.app.ui.widget.UiKit

/**
 * 用户资料（名片）页 —— 通过 uuid 或 userId 打开。
 * 未加好友只可查看 + 添加为好友；已是好友额外显示发消息、备注、解除好友。
 */
class CardActivity : AppCompatActivity() {

    /**
     * Intent extra keys for opening this page. load reads both; a missing or non-positive user id
     * is passed on as null.
     */
    companion object {
        const val EXTRA_UUID = "extra_uuid"
        const val EXTRA_USER_ID = "extra_user_id"
    }

    /**
     * Cached profile. It stays null until load succeeds, so onResume skips the refresh and render
     * returns early until then. A status refresh replaces it with a copy.
     */
    private var card: CardDto? = null
    /**
     * container and status are assigned in onCreate before load runs, because load's callbacks and
     * render write into them.
     */
    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getColor(R.color.page_bg))
        }
        root.addView(UiKit.appBar(context, "资料", showBack = true) { finish() })
        status = UiKit.text(context, "加载中…", 13f, getColor(R.color.sub))
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(UiKit.dp(context, 16), UiKit.dp(context, 8), UiKit.dp(context, 16), 0)
            addView(status)
        })
        container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(container)
        setContentView(root)
        // Runs after setContentView so the views the callbacks touch already exist.
        load()
    }

    // 回到前台时刷新一次关系状态
    override fun onResume() {
        super.onResume()
        // Refetches only the relation, not the whole card, and does nothing while card is still
        // null.
        card?.let { refreshStatus(it.id, it.uuid) }
    }

    private fun load() {
        // The default of 0 combined with takeIf maps a missing or non-positive id to null. For
        // example, an intent carrying only a uuid calls card(uuid, null). On failure the status
        // line shows the error message, or a fixed fallback when the message is null.
        AuthApi.card(intent.getStringExtra(EXTRA_UUID),
            intent.getIntExtra(EXTRA_USER_ID, 0).takeIf { it > 0 }
        ) { result ->
            result.onSuccess {
                // The card is stored before render is called, because render reads the field
                // rather than a parameter.
                card = it; status.text = ""; render()
            }
            result.onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    private fun refreshStatus(userId: Int, uuid: String?) {
        FriendApi.status(userId, uuid) { result ->
            result.onSuccess {
                // copy keeps every other field and swaps in the new relation. If card is null, it
                // stays null and render returns without drawing.
                card = card?.copy(relation = it)
                render()
            }
        }
    }

    /**
     * realName is used only when it is non-blank. A realName of "  " falls back to username.
     */
    private fun displayName(c: CardDto) = c.realName?.takeIf { it.isNotBlank() } ?: c.username

    private fun render() {
        val c = card ?: return
        // The container is cleared first so that repeated renders after status refreshes don't
        // stack duplicate sheets and buttons.
        container.removeAllViews()
        val context = this
        val sheet = UiKit.roundedCard(context, 16, 12)
        // 头部：头像 + 名字 + @用户名
        val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        header.addView(UiKit.avatar(context, displayName(c), 64, c.avatar))
        val nameCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        nameCol.addView(UiKit.text(context, displayName(c), 19f, bold = true))
        nameCol.addView(UiKit.text(context, "@${c.username}", 13f, getColor(R.color.sub)).apply {
            setOnClickListener { copyText(c.username) }   // 点按复制用户名
        })
        c.bio?.takeIf { it.isNotBlank() }?.let {
            nameCol.addView(UiKit.text(context, it, 13f, getColor(R.color.sub)))
        }
        header.addView(nameCol)
        sheet.addView(header)
        sheet.addView(UiKit.fieldRow(context, "公司", c.company))
        sheet.addView(UiKit.fieldRow(context, "地区", c.country))
        // The info sheet goes in first so the relation-specific actions below land under it. A
        // relation matching none of the listed strings, including null, falls to the add-friend
        // button.
        container.addView(sheet)

        // 操作按钮区，按关系变化
        when (c.relation) {
            Relation.SELF -> {
                container.addView(
                    UiKit.text(
                        context, "这是你自己的资料", 14f,
                        getColor(R.color.sub)
                    )
                )
            }

            Relation.FRIEND -> friendActions(c)
            Relation.PENDING_OUT -> {
                // 好友申请已发送，等待对方验证
                container.addView(
                    UiKit.text(
                        context, "好友申请已发送，等待对方验证", 14f,
                        getColor(R.color.sub)
                    )
                )
            }

            Relation.PENDING_IN -> incomingActions(c)
            Relation.BLOCKED -> {
                container.addView(
                    UiKit.text(
                        context, "对方已不可用", 14f,
                        getColor(R.color.err)
                    )
                )
            }

            else -> addFriendAction(c) // 未加好友
        }
    }

    /**
     * Adds a full-width button that opens an editable request message. After trimming, a blank
     * message is sent as null. On success the relation is fetched again, so the button is replaced
     * by whatever the new relation renders.
     */
    private fun addFriendAction(c: CardDto) {
        val b = UiKit.actionButton(this, "添加到通讯录", primary = true) {
            val input = EditText(this).apply { setText("我是阿米博特的用户") }
            AlertDialog.Builder(this)
                .setTitle("添加好友")
                .setView(input)
                .setPositiveButton("发送申请") { _, _ ->
                    FriendApi.request(
                        c.id, c.uuid,
                        input.text.toString().trim().takeIf { it.isNotBlank() }) { r ->
                        r.onSuccess {
                            Toast.makeText(this, "好友申请已发送", Toast.LENGTH_SHORT).show()
                            refreshStatus(c.id, c.uuid)  // 刷新关系状态
                        }
                        r.onFailure {
                            Toast.makeText(
                                this, it.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                .setNegativeButton("取消", null).show()
        }
        // Full width with 12dp top and side margins, the same spacing used by the other action
        // rows.
        b.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = UiKit.dp(this@CardActivity, 12); leftMargin =
            UiKit.dp(this@CardActivity, 12); rightMargin = UiKit.dp(this@CardActivity, 12)
        }
        container.addView(b)
    }

    // 对方向我发起了好友申请，等待接受 / 拒绝
    private fun incomingActions(c: CardDto) {
        // Shows an incoming request as an accept/reject row. Accept refreshes the relation and
        // re-renders in place. Reject finishes the activity on success, so it never refreshes.
        // Either failure only shows a toast and leaves the buttons in place.
        val context = this
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = UiKit.dp(context, 12); leftMargin =
                UiKit.dp(context, 12); rightMargin = UiKit.dp(context, 12)
            }
        }
        val accept = UiKit.actionButton(context, "接受", primary = true) {
            FriendApi.accept(c.id) { r ->
                r.onSuccess {
                    Toast.makeText(this, "已通过好友申请", Toast.LENGTH_SHORT).show()
                    refreshStatus(c.id, c.uuid)
                }
                r.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
        val reject = UiKit.actionButton(context, "拒绝", primary = false) {
            FriendApi.reject(c.id) { r ->
                r.onSuccess { finish() }  // 拒绝后离开资料页
                r.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
        // Zero width with weight 1 on both buttons splits the row into two equal halves.
        accept.layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        reject.layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(accept); row.addView(reject)
        container.addView(row)
    }

    /**
     * Shows a half-and-half row for chat and remark, then a separate full-width remove button
     * under it with an 8dp top margin.
     */
    private fun friendActions(c: CardDto) {
        // 已是好友：发消息 / 备注 / 解除好友
        val context = this
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = UiKit.dp(context, 12); leftMargin =
                UiKit.dp(context, 12); rightMargin = UiKit.dp(context, 12)
            }
        }
        val msg = UiKit.actionButton(context, "发消息", true) { startChat(c) }
        val remark = UiKit.actionButton(context, "备注", false) { editRemark(c) }
        msg.layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        remark.layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(msg); row.addView(remark)
        container.addView(row)

        // Removal asks for confirmation first. On success it shows a toast and then finishes the
        // page. On failure the page stays as it is.
        container.addView(UiKit.actionButton(context, "解除好友", false) {
            AlertDialog.Builder(this)
                .setTitle("解除好友")
                .setMessage("确定解除与「${displayName(c)}」的好友关系？")
                .setPositiveButton("解除") { _, _ ->
                    FriendApi.remove(c.id) { r ->
                        r.onSuccess { Toast.makeText(this, "已解除好友", Toast.LENGTH_SHORT).show(); finish() }
                        r.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
                    }
                }
                .setNegativeButton("取消", null).show()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = UiKit.dp(context, 8); leftMargin =
                UiKit.dp(context, 12); rightMargin = UiKit.dp(context, 12)
            }
        })
    }

    /**
     * Starts ChatPeerActivity with the peer's id and the same display name shown on this card,
     * under the "peer_id" and "peer_name" extras.
     */
    private fun startChat(c: CardDto) {
        startActivity(
            Intent(this, ChatPeerActivity::class.java)
                .putExtra(ChatPeerActivity.EXTRA_PEER_ID, c.id)
                .putExtra(ChatPeerActivity.EXTRA_PEER_NAME, displayName(c))
        )
    }

    /**
     * The dialog starts empty. The trimmed text is sent even when empty, unlike the request
     * message, which becomes null when blank. A successful save only shows a toast; the card is
     * neither refetched nor re-rendered.
     */
    private fun editRemark(c: CardDto) {
        val context = this
        val input = EditText(context).apply { hint = "备注名" }
        AlertDialog.Builder(context)
            .setTitle("设置备注")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                FriendApi.remark(
                    c.id,
                    input.text.toString().trim()
                ) { r ->
                    r.onSuccess { Toast.makeText(context, "备注已保存", Toast.LENGTH_SHORT).show() }
                    r.onFailure {
                        Toast.makeText(
                            context, it.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Puts the given text on the system clipboard as plain text under the label "username", then
     * confirms with a short toast.
     */
    private fun copyText(text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("username", text))
        Toast.makeText(this, "微信号已复制", Toast.LENGTH_SHORT).show()
    }
}
