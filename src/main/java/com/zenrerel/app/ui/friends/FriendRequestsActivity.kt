/*
 * Lists friend requests. load fetches incoming and outgoing requests together and rebuilds the
 * container with incoming first, then outgoing. row turns one request into a card: outgoing cards
 * end with a 等待验证 label, incoming ones get 接受 and 拒绝 buttons that share one callback, which
 * reloads the list on success. The list loads only in onCreate, and after accept or reject.
 */
package com.zenrerel.app.ui.friends

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.FriendApi
import com.zenrerel.app.data.remote.dto.FriendRequestDto
import com.zenrerel.app.ui.widget.UiKit
import org.json.JSONObject

/** 新的朋友：收到的请求可接受或拒绝，发出的请求显示等待验证。 */
class FriendRequestsActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.page_bg)) }
        root.addView(UiKit.appBar(ctx, "新的朋友", showBack = true) { finish() })
        status = UiKit.text(ctx, "", 13f, getColor(R.color.sub)).apply { setPadding(UiKit.dp(ctx, 12), 0, 0, 0) }
        root.addView(status)
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 12), 0) }
        root.addView(ScrollView(ctx).apply { addView(container) })
        setContentView(root)
        load()
    }

    private fun load() {
        FriendApi.requests { r ->
            r.onSuccess { (incoming, outgoing) ->
                status.text = if (incoming.isEmpty() && outgoing.isEmpty()) "暂无好友请求" else ""
                container.removeAllViews()
                incoming.forEach { row(it, true) }
                outgoing.forEach { row(it, false) }
            }.onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    private fun row(req: FriendRequestDto, incoming: Boolean) {
        // Falls back to the username when the real name is null or blank.
        val name = req.realName?.takeIf { it.isNotBlank() } ?: req.username
        val card = UiKit.card(this)
        card.addView(UiKit.avatar(this, name, 40, req.avatar))
        card.addView(UiKit.text(this, name, 15f, bold = true))
        if (!req.message.isNullOrBlank()) card.addView(UiKit.text(this, req.message, 13f, getColor(R.color.sub)))
        // Outgoing requests stop here with no buttons; the card is added before the early return.
        if (!incoming) { card.addView(UiKit.text(this, "等待验证", 12f, getColor(R.color.sub))); container.addView(card); return }
        // Both buttons share this callback; success reloads the whole list, so the handled request
        // disappears or changes only according to what the server then returns.
        val done: (Result<JSONObject?>) -> Unit = { res -> res.onSuccess { load() }.onFailure { status.text = it.message } }
        val btns = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        btns.addView(UiKit.actionButton(this, "接受", primary = true) { FriendApi.accept(relationId = req.relationId, cb = done) })
        btns.addView(UiKit.actionButton(this, "拒绝", primary = false) { FriendApi.reject(relationId = req.relationId, cb = done) })
        card.addView(btns)
        container.addView(card)
    }
}
