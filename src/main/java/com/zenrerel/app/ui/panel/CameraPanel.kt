/*
 * Builds a static camera placeholder: one section card holding a centered camera glyph and a grey
 * notice line, all assembled once in the constructor. The Panel callbacks bind, onTelemetry and
 * release are empty, so the panel keeps no device or sender, ignores telemetry, and its view never
 * changes after construction.
 */
package com.zenrerel.app.ui.panel

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.data.remote.dto.TelemetryDto
import com.zenrerel.app.domain.AssembledCommand
import com.zenrerel.app.ui.widget.UiKit

/**
 * 摄像头面板（本期占位）。摄像头预览与抓拍本期未开放，仅给出占位提示。
 */
class CameraPanel(ctx: Context) : Panel {
    private val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    init {
        val card = UiKit.sectionCard(ctx, "摄像头")
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The body spans the card's width and is as tall as its content; the 8dp top margin
            // separates it from the card title.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(ctx, 8) }
        }
        body.addView(UiKit.text(ctx, "📷", 34f).apply {
            gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        })
        body.addView(UiKit.text(ctx, "摄像头预览与抓拍本期未开放，待固件稳定后接入", 13f,
            ctx.getColor(R.color.sub)).apply {
            gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(ctx, 10) }
        })
        card.addView(body)
        root.addView(card)
    }

    override fun view() = root
    override fun bind(device: DeviceDto, sender: (AssembledCommand) -> Unit) {}
    override fun onTelemetry(t: TelemetryDto) {}
    override fun release() {}
}
