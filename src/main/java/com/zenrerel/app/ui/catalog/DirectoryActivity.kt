/*
 * Shows a read-only catalog of hardware models built in code with no layout file. onCreate builds
 * a back button, a title, a status line and a scrolling container, then calls load. load asks
 * DeviceApi for the model list, and render fills the container with one card per model. A failed
 * request only updates the status line, and the container is left as it was.
 */
package com.zenrerel.app.ui.catalog

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.dto.ProductDto
import com.zenrerel.app.ui.widget.UiKit

/**
 * 型号目录：列出硬件型号及其字段。
 */
class DirectoryActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = UiKit.dp(ctx, 16); setPadding(p, p, p, p)
        }
        root.addView(Button(ctx).apply { text = "返回"; setOnClickListener { finish() } })
        root.addView(UiKit.text(ctx, "型号目录", 20f, bold = true))
        status = UiKit.text(ctx, "加载中…", 14f)
        root.addView(status)
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(ctx).apply { addView(container) })
        setContentView(root)
        // Fetched once per creation, so the list does not refresh when the user returns to this
        // screen.
        load()
    }

    private fun load() {
        // A failure shows the exception message, or a fixed fallback when the message is null.
        DeviceApi.models { r ->
            r.onSuccess { render(it) }
                .onFailure { status.text = it.message ?: "加载失败" }
        }
    }

    private fun render(list: List<ProductDto>) {
        // Cleared first so that calling render again replaces the cards instead of appending to
        // them.
        container.removeAllViews()
        // An empty list shows a placeholder and sets the count to zero before returning, so the
        // per-item loop never runs.
        if (list.isEmpty()) {
            container.addView(UiKit.emptyState(this, R.drawable.face_proud, "暂无型号", "硬件型号目录稍后更新"))
            status.text = "共 0 款"
            return
        }
        list.forEach { p ->
            val ctx: Context = this
            val card = UiKit.card(ctx)
            card.addView(UiKit.text(ctx, p.name, 17f, bold = true))
            // Null fields are dropped and blank ones filtered, so category "A", bizClass null,
            // chip "" and board "B" give "A · B". When all four are missing, the row is skipped.
            val line2 = listOfNotNull(p.category, p.bizClass, p.chip, p.board)
                .filter { it.isNotBlank() }.joinToString(" · ")
            if (line2.isNotBlank()) card.addView(UiKit.text(ctx, line2, 13f, color = 0xFF555555.toInt()))
            val code = p.projectCode
            if (!code.isNullOrBlank()) {
                card.addView(UiKit.text(ctx, "项目代码：$code", 12f, color = 0xFF777777.toInt()))
            }
            val desc = p.description
            // Long descriptions are cut to three lines.
            if (!desc.isNullOrBlank()) card.addView(UiKit.text(ctx, desc, 13f, maxLines = 3))
            // Joined with " / " instead of " · ", and the row gets a "能力位" prefix. The row is
            // shown only when at least one of the three fields has text.
            val caps = listOfNotNull(p.panelType, p.topicScheme, p.cmdProtocol)
                .filter { it.isNotBlank() }.joinToString(" / ")
            if (caps.isNotBlank()) card.addView(UiKit.text(ctx, "能力位：$caps", 12f, color = 0xFF1F7A55.toInt()))
            container.addView(card)
        }
        status.text = "共 ${list.size} 款"
    }
}
