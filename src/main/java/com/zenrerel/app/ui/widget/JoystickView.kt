/*
 * A virtual joystick view that turns a drag inside a circular pad into an (x, y) pair scaled to
 * -100..100, with y positive upward. onTouchEvent feeds each down or move point to applyTouch,
 * which clamps it to the pad radius, stores the knob position, reports to listener and redraws. Up
 * or cancel clears active, so onDraw snaps the knob back to the centre.
 */
package com.zenrerel.app.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 虚拟摇杆：按下后拖动小圆点，回调 (x,y) ∈ [-100,100]
 * （x 向右为正、y 向上为正），松手自动回中并回调 onRelease。
 */
class JoystickView(
    ctx: Context,
    private val padDp: Float = 88f,
    private val knobDp: Float = 16f
) : View(ctx) {

    interface Listener {
        fun onMove(x: Int, y: Int)    // -100..100（中心=0）
        fun onRelease()
    }
    var listener: Listener? = null

    /**
     * Converts the constructor's dp sizes to pixels.
     */
    private val density = ctx.resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val pad = Paint().apply { color = 0x33FFFFFF; style = Paint.Style.STROKE; strokeWidth = 4f }
    private val knob = Paint().apply { color = 0xFF1F7A55.toInt() }

    private var active = false
    private var knobX = 0f; private var knobY = 0f    // 当前小球中心

    /**
     * Ignores the parent's specs and always takes a square of padDp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val s = dp(padDp).toInt()
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ox = width / 2f; val oy = height / 2f
        canvas.drawCircle(ox, oy, width / 2f - dp(6f), pad)
        if (!active) { knobX = ox; knobY = oy }
        canvas.drawCircle(knobX, knobY, dp(knobDp), knob)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val ox = width / 2f; val oy = height / 2f          // 摇杆底盘中心
        // Inset by 6 dp, the same as the ring drawn in onDraw, so the knob's travel matches the
        // visible circle.
        val radius = width / 2f - dp(6f)                   // 底盘半径
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // 拖动时阻止父视图拦截
                parent?.requestDisallowInterceptTouchEvent(true)
                active = true
                applyTouch(e.x, e.y, ox, oy, radius)
            }
            MotionEvent.ACTION_MOVE -> {
                active = true
                applyTouch(e.x, e.y, ox, oy, radius)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                active = false
                listener?.onRelease()
                invalidate()
            }
        }
        // Consuming every event keeps the following moves and the up coming to this view.
        return true
    }

    private fun applyTouch(x: Float, y: Float, ox: Float, oy: Float, radius: Float) {
        var dx = x - ox; var dy = y - oy
        val d = hypot(dx, dy)
        // Scales the offset back onto the rim: with radius 100, a drag of (300, 400) gives d 500,
        // k 0.2 and offset (60, 80).
        if (d > radius) { val k = radius / d; dx *= k; dy *= k }
        knobX = ox + dx; knobY = oy + dy
        // That offset reports x 60 and y -80.
        val nx = (dx / radius * 100f).roundToInt()
        val ny = (-dy / radius * 100f).roundToInt() // 向上为正（屏幕向下为 y+，故反号）
        listener?.onMove(nx, ny)
        invalidate()
    }
}
