package com.zenrerel.app.ui.panel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.zenrerel.app.R
import com.zenrerel.app.data.local.UiPrefs
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.data.remote.dto.TelemetryDto
import com.zenrerel.app.domain.AssembledCommand
import com.zenrerel.app.domain.ControlAssembler
import com.zenrerel.app.ui.widget.JoystickView
import com.zenrerel.app.ui.widget.UiKit
import com.google.android.material.button.MaterialButton

import org.json.JSONObject

/**
 * 移动底盘面板。
 * 两块区域：
 *  1) 车辆控制：方向键<->摇杆 切换 + 速度 慢/中/快 + 板载 LED。
 *  2) 实时数据：telemetry 按字段平铺，左轮/右轮/信号/A0/LED 等。
 * 下发走 move / light。
 */
class VehiclePanel(ctx: Context) : Panel {
    /**
     * Returns the vertical container that holds the control card and the telemetry card; init adds
     * both to it.
     */
    override fun view() = root
    private val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // 两块卡片
    private val controlCard = UiKit.sectionCard(ctx, "车辆控制")
    private val telCard = UiKit.sectionCard(ctx, "实时数据")
    private val telBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * This is null until bind runs. Every command path calls it with `?.`, so input that arrives
     * before binding is dropped.
     */
    private var sender: ((AssembledCommand) -> Unit)? = null
    /**
     * Set only in bind from the device status. D-pad presses and LED taps do nothing while it is
     * false; the joysticks do not check it.
     */
    private var online = false
    private var device: DeviceDto? = null

    // ===== 车辆控制：模式/速度 =====
    private val speeds = listOf(30, 55, 80)
    private val speedLabels = listOf("慢", "中", "快")
    /**
     * Index into speeds and speedLabels, starting at 1, so the default speed is 55.
     */
    private var spdIdx = 1
    /**
     * The saved preference chooses the initial mode: the stored value "joy" gives joystick mode
     * (1), and anything else falls back to the d-pad (0).
     */
    private var mode = if (UiPrefs.ctrlMode == "joy") 1 else 0   // 0=方向键 1=摇杆
    private lateinit var modeSeg: LinearLayout

    private val dpadBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val joyBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val leftStick = JoystickView(ctx)
    private val rightStick = JoystickView(ctx)
    /**
     * The last Y of the left stick and X of the right stick. Throttle and steering come from
     * separate sticks, and each value resets to 0 when its stick is released.
     */
    private var leftY = 0; private var rightX = 0

    /**
     * The direction currently held on the d-pad, or null when none is. stopCar only sends a stop
     * when this is non-null, and the repeat loop resends whatever it names.
     */
    private var curDir: String? = null
    private val dpadButtons = mutableMapOf<String, MaterialButton>()
    /**
     * Unit vectors that sendDir multiplies by the selected speed. For example, "left" at speed
     * index 1 becomes move(-55, 0), and "forward" at index 2 becomes move(0, 80).
     */
    private val dirs = mapOf("forward" to (0 to 1), "back" to (0 to -1), "left" to (-1 to 0), "right" to (1 to 0))
    /**
     * Runs on the main looper, so the repeat sends execute on the same thread as the touch
     * callbacks that start and cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var holdRunnable: Runnable? = null

    private val speedRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
    private val speedSegButtons = mutableListOf<MaterialButton>()
    private lateinit var speedVal: TextView

    // ===== LED（点按开关 = 像大灯）=====
    private var lightOn = false   // 灯状态（点一下开、再点关，不走硬件确认）
    private lateinit var ledBulb: LinearLayout   // 圆形灯泡容器（按状态换色）
    private lateinit var ledCore: View           // 灯泡内芯（圆点）
    private lateinit var ledTitle: TextView
    private lateinit var ledState: TextView
    private val ledRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }

    // 配色（须在 init 之前初始化）
    private val cDpBg = 0xFF1D2723.toInt()
    private val cLine = 0xFF27332D.toInt()
    private val cSub = 0xFF9AA8A1.toInt()
    private val cOnline = 0xFF46C983.toInt()
    private val cOnBg = Color.argb(46, 70, 201, 131)
    private val cSegOnTxt = 0xFF062B12.toInt()
    private val cTxt = 0xFFE8EFEA.toInt()
    private val cSub2 = 0xFF7C8A84.toInt()
    private val cLedOnBg = Color.argb(26, 255, 215, 106)
    private val cLedOnLine = 0xFF7A6530.toInt()
    private val cLedOn = 0xFFFFD76A.toInt()
    private val cBulbBg = 0xFF232C36.toInt()
    private val cBulbLine = 0xFF33404D.toInt()
    private val cCore = 0xFF3B4652.toInt()

    /**
     * Views are created and added in display order: mode row, d-pad, joysticks, speed row, LED
     * row. rebuildSeg depends on the mode row staying at child index 0 of the control card.
     */
    init {
        // === 车辆控制块 ===
        modeSeg = UiKit.segRow(ctx, listOf("方向键", "摇杆"), mode) { switchMode(it) }
        controlCard.addView(modeSeg)

        // Only the box that matches the restored mode is shown; the other is GONE, so it takes no
        // space.
        buildDpad(); dpadBox.visibility = if (mode == 0) View.VISIBLE else View.GONE
        controlCard.addView(dpadBox)
        joyBox.addView(leftStick); joyBox.addView(rightStick)
        joyBox.visibility = if (mode == 1) View.VISIBLE else View.GONE
        controlCard.addView(joyBox)

        buildSpeedRow()
        controlCard.addView(speedRow)
        buildLedRow()
        controlCard.addView(ledRow)

        root.addView(controlCard)

        // === 实时数据块（原样平铺 telemetry）===
        telCard.addView(telBox)
        root.addView(telCard)

        // 摇杆回调
        leftStick.listener = (object : JoystickView.Listener {
            // Left-stick movement updates only throttle. Releasing either stick zeroes its own
            // axis and sends stop at once, even if the other stick is still held; the next move
            // from that stick sends a new move command.
            override fun onMove(x: Int, y: Int) { leftY = y; emitMove() }
            override fun onRelease() { leftY = 0; sender?.invoke(ControlAssembler.stop()) }
        })
        rightStick.listener = (object : JoystickView.Listener {
            override fun onMove(x: Int, y: Int) { rightX = x; emitMove() }
            override fun onRelease() { rightX = 0; sender?.invoke(ControlAssembler.stop()) }
        })
    }

    private fun dp(v: Int): Int = UiKit.dp(root.context, v)

    /**
     * Builds a rounded rectangle with a 1dp border. The bulb is 44dp square with a 22dp radius, so
     * it renders as a circle.
     */
    private fun pillBg(bg: Int, stroke: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(bg)
        setStroke(dp(1), stroke)
    }

    // ============================================================
    // 方向键（按住 = 每 300ms 重发，松开 = stop）
    // ============================================================
    private fun dpadBtn(dir: String, icon: String): MaterialButton {
        return MaterialButton(root.context).apply {
            text = icon; cornerRadius = dp(12)
            setBackgroundColor(cDpBg); setTextColor(cSub)
            strokeColor = ColorStateList.valueOf(cLine); strokeWidth = dp(1)
            layoutParams = LinearLayout.LayoutParams(0, dp(58), 1f).apply { rightMargin = dp(8) }
            // The touch listener returns true, so the button consumes the whole gesture. On
            // ACTION_DOWN while offline it returns false instead and sends nothing.
            setOnTouchListener { _, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!online) return@setOnTouchListener false
                        // Pressing a new direction while another is held stops the old one first.
                        // For example, holding forward and pressing left sends stop and then
                        // move(-55, 0) at medium speed.
                        if (curDir != dir) stopCar()
                        // The first command goes out immediately, and startHold schedules repeats
                        // from 300ms onward.
                        curDir = dir; activateDir(dir); sendDir(dir); startHold()
                    }
                    // Only the button that owns the current direction can stop it, so lifting an
                    // older finger does not cancel a newer direction.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { if (curDir == dir) stopCar() }
                }
                true
            }
            dpadButtons[dir] = this
        }
    }

    /** 停：空的那格放停，stop 常开（区别于未激活灰色） */
    private fun stopBtn(): MaterialButton {
        // Only this button uses a click listener instead of touch handling; like GpioPanel.hardStop it
        // calls stopCar, then sends stop whenever online, even when no direction is held.
        return MaterialButton(root.context).apply {
            text = "停"; cornerRadius = dp(29)
            setBackgroundColor(0xFF2A1417.toInt()); setTextColor(0xFFF2716F.toInt())
            strokeColor = ColorStateList.valueOf(0xFF7A2A2E.toInt()); strokeWidth = dp(1); setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, dp(58), 1f).apply { rightMargin = dp(8) }
            setOnClickListener { stopCar(); if (online) sender?.invoke(ControlAssembler.stop()) }
        }
    }

    private fun hRow(): LinearLayout = LinearLayout(root.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(8) }
    }
    private fun spacer(): View = View(root.context).apply {
        layoutParams = LinearLayout.LayoutParams(0, dp(58), 1f)
    }

    /**
     * Lays out a 3x3 grid in which every cell has weight 1, so all cells are equal width. Spacers
     * fill the corners, the arrows sit on the edges and stop is in the centre.
     */
    private fun buildDpad() {
        val r1 = hRow(); r1.addView(spacer()); r1.addView(dpadBtn("forward", "▲")); r1.addView(spacer())
        val r2 = hRow(); r2.addView(dpadBtn("left", "◀")); r2.addView(stopBtn()); r2.addView(dpadBtn("right", "▶"))
        val r3 = hRow(); r3.addView(spacer()); r3.addView(dpadBtn("back", "▼")); r3.addView(spacer())
        dpadBox.addView(r1); dpadBox.addView(r2); dpadBox.addView(r3)
    }

    /**
     * Highlights the active direction and resets all the other arrows, so at most one arrow ever
     * looks active.
     */
    private fun activateDir(dir: String) {
        for ((d, b) in dpadButtons) {
            if (d == dir) {
                b.setBackgroundColor(cOnBg)
                b.strokeColor = ColorStateList.valueOf(cOnline); b.setTextColor(cOnline)
            } else {
                b.setBackgroundColor(cDpBg)
                b.strokeColor = ColorStateList.valueOf(cLine); b.setTextColor(cSub)
            }
        }
    }

    private fun sendDir(dir: String) {
        // Returns silently for a name that is not in dirs.
        val (dx, dy) = dirs[dir] ?: return
        // The speed is read on every send, so changing speed while holding takes effect on the
        // next 300ms resend.
        val v = speeds[spdIdx]
        sender?.invoke(ControlAssembler.move(dx * v, dy * v))
    }

    private fun startHold() {
        // Cancels any earlier loop so that only one repeat chain runs at a time.
        holdRunnable?.let { handler.removeCallbacks(it) }
        val r = object : Runnable {
            // The runnable resends the current direction and reposts itself through holdRunnable.
            // The chain ends once stopCar or release removes its callback.
            override fun run() { curDir?.let { sendDir(it) }; holdRunnable?.let { handler.postDelayed(it, 300) } }
        }
        holdRunnable = r
        handler.postDelayed(r, 300)
    }

    private fun stopCar() {
        // Sends stop only when a direction was actually held; the state and the button colours are
        // reset either way.
        if (curDir != null) sender?.invoke(ControlAssembler.stop())
        curDir = null
        holdRunnable?.let { handler.removeCallbacks(it) }
        for ((_, b) in dpadButtons) {
            b.setBackgroundColor(cDpBg)
            b.strokeColor = ColorStateList.valueOf(cLine); b.setTextColor(cSub)
        }
    }

    // ============================================================
    // 模式切换（方向键 <-> 摇杆）
    // ============================================================
    private fun switchMode(i: Int) {
        // Tapping the already selected segment does nothing.
        if (i == mode) return
        mode = i
        // Any held direction is stopped before the d-pad is hidden, so no repeat keeps running for
        // a control that is no longer visible.
        stopCar()
        dpadBox.visibility = if (i == 0) View.VISIBLE else View.GONE
        joyBox.visibility = if (i == 1) View.VISIBLE else View.GONE
        // The choice is saved as "joy" or "dir"; init reads it back on the next construction.
        UiPrefs.ctrlMode = if (i == 1) "joy" else "dir"
        rebuildSeg()
    }

    private fun rebuildSeg() {
        controlCard.removeView(modeSeg)
        // Recreates the segment row with the new mode as its selected index and puts it back at
        // the top of the card.
        modeSeg = UiKit.segRow(root.context, listOf("方向键", "摇杆"), mode) { switchMode(it) }
        controlCard.addView(modeSeg, 0)   // 模式条放卡片最上面
    }

    // ============================================================
    // 速度：标签 + seg + 当前值
    // ============================================================
    private fun buildSpeedRow() {
        val lab = TextView(root.context).apply { text = "速度"; setTextColor(cSub); textSize = 13f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
        // 自绘分段（背景填满，3 段均分）
        val seg = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = pillBg(cDpBg, cLine, dp(20).toFloat())
            setPadding(dp(3), dp(3), dp(3), dp(3))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(12); rightMargin = dp(12) }
        }
        for ((i, name) in speedLabels.withIndex()) {
            val b = MaterialButton(root.context).apply {
                text = name; cornerRadius = dp(17)
            }
            applySpeedSeg(b, i == spdIdx)
            // A click updates the index, restyles all three segments and shows the new numeric
            // value. It sends no command itself; a held direction picks up the new speed on its
            // next resend.
            b.setOnClickListener { spdIdx = i; refreshSpeedSeg(); speedVal.text = speeds[spdIdx].toString() }
            b.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            speedSegButtons.add(b); seg.addView(b)
        }
        // The click listeners above read speedVal only when clicked, so assigning it after the
        // loop is fine.
        speedVal = TextView(root.context).apply { text = speeds[spdIdx].toString(); setTextColor(cOnline); textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(dp(34), LinearLayout.LayoutParams.WRAP_CONTENT) }
        speedRow.addView(lab); speedRow.addView(seg); speedRow.addView(speedVal)
        speedRow.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(10) }
    }

    /**
     * The selected segment gets a filled background and bold text, and the others become
     * transparent with normal weight.
     */
    private fun applySpeedSeg(b: MaterialButton, on: Boolean) {
        if (on) { b.setBackgroundColor(cOnline); b.setTextColor(cSegOnTxt); b.setTypeface(b.typeface, Typeface.BOLD) }
        else { b.setBackgroundColor(Color.TRANSPARENT); b.setTextColor(cSub); b.setTypeface(b.typeface, Typeface.NORMAL) }
    }
    private fun refreshSpeedSeg() { speedSegButtons.forEachIndexed { i, b -> applySpeedSeg(b, i == spdIdx) } }

    // ============================================================
    // LED：单行，灯泡图标 + 名称/提示 + 状态，点整行 = 切换（像大灯）
    // ============================================================
    private fun buildLedRow() {
        // The row itself is the tap target for toggleLed, and its background is replaced in
        // refreshLedRow to reflect the state.
        ledRow.background = pillBg(cDpBg, cLine, dp(8).toFloat())
        ledRow.setPadding(dp(14), dp(12), dp(14), dp(12))
        ledRow.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(10) }

        // 圆形灯泡（容器 + 内芯，按状态换色）
        ledBulb = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER
            background = pillBg(cBulbBg, cBulbLine, dp(22).toFloat())
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        }
        ledCore = View(root.context).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(cCore) }
            layoutParams = LinearLayout.LayoutParams(dp(18), dp(18))
        }
        ledBulb.addView(ledCore)

        // 文字（上名称 + 下提示）
        val txts = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(14) }
        }
        ledTitle = TextView(root.context).apply { text = "板载 LED 灯"; setTextColor(cTxt); textSize = 14f; setTypeface(typeface, Typeface.BOLD) }
        val hint = TextView(root.context).apply { text = "GPIO8 · 低电平点亮，点一下开/关"; setTextColor(cSub2); textSize = 11f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(3) } }
        txts.addView(ledTitle); txts.addView(hint)

        // 状态文字（右）
        ledState = TextView(root.context).apply { text = "灭"; setTextColor(cSub); textSize = 13f
            layoutParams = LinearLayout.LayoutParams(dp(32), LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(12) } }

        ledRow.addView(ledBulb); ledRow.addView(txts); ledRow.addView(ledState)
        // A tap anywhere in the row opens the confirmation dialog; no command is sent until the
        // user confirms.
        ledRow.setOnClickListener { toggleLed() }
    }

    /**
     * Redraws the bulb, core, state text and row background from lightOn alone. The cast below
     * relies on buildLedRow having given ledCore a GradientDrawable.
     */
    private fun refreshLedRow() {
        // 灯泡
        ledBulb.background = pillBg(if (lightOn) cLedOn else cBulbBg, if (lightOn) cLedOn else cBulbLine, dp(22).toFloat())
        (ledCore.background as GradientDrawable).setColor(if (lightOn) 0xFFFFFDF2.toInt() else cCore)
        // 状态文字
        ledState.text = if (lightOn) "亮" else "灭"
        ledState.setTextColor(if (lightOn) cLedOn else cSub)
        ledState.setTypeface(ledState.typeface, if (lightOn) Typeface.BOLD else Typeface.NORMAL)
        // 整行底色 + 边框
        ledRow.background = pillBg(if (lightOn) cLedOnBg else cDpBg, if (lightOn) cLedOnLine else cLine, dp(8).toFloat())
    }

    /**
     * Taps are ignored while offline. lightOn, the visuals and the light command change only on
     * the positive button; cancelling leaves everything as it was.
     */
    private fun toggleLed() {
        if (!online) return
        val newOn = !lightOn
        val want = if (newOn) "点亮" else "关闭"
        AlertDialog.Builder(root.context)
            .setTitle("确认${want}板载 LED")
            .setMessage("设备需在线才能生效，确定${want}吗？")
            .setPositiveButton(want) { _, _ ->
                lightOn = newOn; refreshLedRow(); sender?.invoke(ControlAssembler.light(lightOn))
            }
            .setNegativeButton("取消", null).show()
    }

    // ============================================================
    // 实时数据：telemetry 按字段平铺，未上报的字段跳过
    // ============================================================
    private fun renderTel(data: JSONObject) {
        // The list is rebuilt from scratch on every telemetry update, so fields missing from the
        // latest report disappear.
        telBox.removeAllViews()
        fun addRow(label: String, key: String) {
            // Missing keys default to an empty string, and a field that is absent or blank adds no
            // row.
            val v = data.optString(key, "")
            if (v.isNotBlank()) telBox.addView(UiKit.telRow(root.context, label, v))
        }
        addRow("左轮", "left"); addRow("右轮", "right"); addRow("信号", "rssi"); addRow("堆内存", "heap_free")
        addRow("板载 LED", "led"); addRow("IP", "ip"); addRow("A0", "a0"); addRow("运行", "uptime")
        // When no field produced a row, a placeholder line is shown instead of an empty card.
        if (telBox.childCount == 0)
            telBox.addView(UiKit.text(root.context, "暂无上报数据", 13f, root.context.getColor(R.color.sub)))
    }

    // ============================================================
    // 下发 / 摇杆
    // ============================================================
    private fun emitMove() {
        // The arguments are passed as (x, y). For example, leftY=40 with rightX=-20 sends
        // move(-20, 40). When both axes are 0, as when a held stick is dragged back to the
        // centre, stop is sent instead.
        sender?.invoke(if (leftY != 0 || rightX != 0) ControlAssembler.move(rightX, leftY) else ControlAssembler.stop())
    }

    // ============================================================
    // 生命周期
    // ============================================================
    override fun bind(device: DeviceDto, sender: (AssembledCommand) -> Unit) {
        this.device = device; this.sender = sender
        // The status comparison ignores case. Any value other than "online" leaves the d-pad and
        // LED inert.
        online = device.status.equals("online", true)
        // lightOn is a local flag and is never read from telemetry, so each bind shows the LED as
        // off.
        lightOn = false; refreshLedRow()   // 灯默认灭
    }
    /**
     * Each telemetry update fully re-renders the data card.
     */
    override fun onTelemetry(t: TelemetryDto) { renderTel(t.data) }
    override fun release() {
        // Ends the d-pad repeat loop and detaches both stick listeners, so no further commands
        // come from this panel's timers or sticks.
        holdRunnable?.let { handler.removeCallbacks(it) }
        leftStick.listener = null; rightStick.listener = null
    }
}
