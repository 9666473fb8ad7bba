/*
 * Plots left and right wheel speeds over a rolling 120-second window. `push` parses the incoming
 * strings, appends a timestamped sample, drops anything older than the window and triggers a
 * redraw. `onDraw` then scales every sample to the view. `reset` clears everything back to a bare
 * zero line.
 */
package com.zenrerel.app.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.zenrerel.app.R
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/** ~2 分钟双轮速度曲线，纯 Canvas 绘制 */
class WheelSpeedChartView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    private data class Sample(val t: Long, val left: Float?, val right: Float?)

    /**
     * Samples stay in time order because `push` always appends the current time, and front-only
     * trimming depends on that order.
     */
    private val samples = ArrayDeque<Sample>()
    private val windowMs = 120_000L
    /**
     * This stays false until some value parses, so a window full of "—" draws only the zero line.
     */
    private var hasData = false

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.line); strokeWidth = dp(1).toFloat()
    }
    private val leftPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.primary); strokeWidth = dp(2).toFloat(); style = Paint.Style.STROKE
    }
    private val rightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.ico_blue); strokeWidth = dp(2).toFloat(); style = Paint.Style.STROKE
    }

    fun push(left: String?, right: String?) {
        val l = parse(left); val r = parse(right)
        if (l != null || r != null) hasData = true
        samples.addLast(Sample(System.currentTimeMillis(), l, r))
        val cutoff = System.currentTimeMillis() - windowMs
        while (samples.isNotEmpty() && samples.first().t < cutoff) samples.removeFirst()
        invalidate()
    }

    fun reset() {
        samples.clear(); hasData = false; invalidate()
    }

    private fun parse(v: String?): Float? {
        // The "—" placeholder, blanks and unparsable text all become null, which leaves that wheel
        // without a point for the sample.
        if (v.isNullOrBlank() || v == "—") return null
        return v.trim().toFloatOrNull()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val pad = dp(10).toFloat()
        val mid = h / 2f
        // 零线
        canvas.drawLine(pad, mid, w - pad, mid, linePaint)
        if (!hasData || samples.isEmpty()) return

        // Starting at 1 keeps tiny speeds from filling the height; with a peak of 4, a value of 2
        // sits halfway between the zero line and the top padding.
        var maxAbs = 1f
        samples.forEach { s -> listOfNotNull(s.left, s.right).forEach { maxAbs = maxOf(maxAbs, abs(it)) } }
        val t0 = samples.first().t
        // This keeps the divisor at least 1, so a single sample or equal timestamps never divide
        // by zero.
        val t1 = samples.last().t.coerceAtLeast(t0 + 1)
        fun yOf(v: Float): Float = mid - (mid - pad) * (v / maxAbs)
        fun xOf(t: Long): Float = pad + (w - 2 * pad) * (( t - t0).toFloat() / (t1 - t0).toFloat())

        fun drawSeries(getter: (Sample) -> Float?, paint: Paint) {
            // Null readings are dropped, so the line bridges gaps rather than breaking, and a
            // series needs two points to draw at all.
            val pts = samples.mapNotNull { s -> getter(s)?.let { xOf(s.t) to yOf(it) } }
            if (pts.size < 2) return
            val path = Path()
            pts.forEachIndexed { i, (x, y) -> if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
            canvas.drawPath(path, paint)
        }
        drawSeries({ it.left }, leftPaint)
        drawSeries({ it.right }, rightPaint)
    }
}
