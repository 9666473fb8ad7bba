/*
 * Builds the notifications screen in code: a back bar, a 全部已读 button, a status line and a
 * container of cards. load fetches the list from MessageApi and rebuilds every card; both ways of
 * marking read call load again on success, so the unread count and the dots come from a fresh
 * fetch, not from local edits. Failures only put the error message into the status line.
 */
package com.zenrerel.app.ui.chat

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.MessageApi
import com.zenrerel.app.ui.widget.UiKit

/** 系统通知：列表、单条已读、全部已读。 */
class NotificationsActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.page_bg)) }
        root.addView(UiKit.appBar(ctx, "通知", showBack = true) { finish() })
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 12), 0) }
        body.addView(UiKit.actionButton(ctx, "全部已读", false) {
            // status is assigned further down, but this lambda runs only on a click, after
            // onCreate has finished, so the lateinit field is set by then.
            MessageApi.notifReadAll { r -> r.onSuccess { load() }.onFailure { status.text = it.message } }
        })
        status = UiKit.text(ctx, "", 13f, getColor(R.color.sub))
        body.addView(status)
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(container)
        root.addView(ScrollView(ctx).apply { addView(body) })
        setContentView(root)
        load()
    }

    private fun load() {
        MessageApi.notifications { r ->
            r.onSuccess { list ->
                status.text = if (list.isEmpty()) "暂无通知" else "未读 ${list.count { !it.read }} 条"
                // Clearing first keeps repeated loads from stacking duplicate cards.
                container.removeAllViews()
                list.forEach { n ->
                    container.addView(UiKit.card(this).apply {
                        addView(UiKit.text(context, (if (n.read) "" else "● ") + (n.title ?: ""), 15f, bold = !n.read))
                        addView(UiKit.text(context, n.body ?: "", 13f, getColor(R.color.sub)))
                        addView(UiKit.text(context, UiKit.fmtTime(n.createdAt), 11f, getColor(R.color.sub)))
                        // Only unread cards get a click listener; a read card does nothing when
                        // tapped.
                        if (!n.read) setOnClickListener {
                            MessageApi.notifRead(n.id) { res -> res.onSuccess { load() }.onFailure { status.text = it.message } }
                        }
                    })
                }
            }.onFailure { status.text = it.message ?: "加载失败" }
        }
    }
}
