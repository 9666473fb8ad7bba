/*
 * Builds the pin tab's view tree and turns presses on pads, the direction pad, the joystick and
 * small buttons into AssembledCommand values, passing each one to the sender stored by bind. bind
 * records whether the device is online, stops any motion and rebuilds the pin area from the
 * device's pin list. The chip card, pad styles and the high-level count all read the shared level
 * map, which pad taps, the reset button and the high/low buttons write. Direction and joystick
 * driving share spdIdx, and curDir with holdRunnable keep a held direction resent on the main
 * thread until release or stop. release cancels the pending resend and detaches the joystick
 * listener.
 */
package com.zenrerel.app.ui.panel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrerel.app.R
import com.zenrerel.app.data.local.UiPrefs
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.data.remote.dto.PinDto
import com.zenrerel.app.data.remote.dto.TelemetryDto
import com.zenrerel.app.domain.AssembledCommand
import com.zenrerel.app.domain.ControlAssembler
import com.zenrerel.app.ui.widget.JoystickView
import com.zenrerel.app.ui.widget.UiKit
import com.google.android.material.button.MaterialButton
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 引脚 Tab。
 *
 * 控制方式三选一：
 *   - 输入输出：模拟 ESP32-C3 Super Mini 的两排焊盘，点可切换的焊盘切换输出电平，下方按分组列出各引脚
 *   - 方向控制：按住方向键每 300ms 重发当前方向，松手 stop
 *   - 摇杆控制：按住圆盘拖动全方向无级调速，松手归零并 stop
 * 方向与摇杆共用下方速度档位。
 */
class GpioPanel(ctx: Context) : Panel {

    private val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private var device: DeviceDto? = null
    /**
     * Null until bind runs. Every send goes through sender?.invoke, so commands produced before
     * bind are silently dropped.
     */
    private var sender: ((AssembledCommand) -> Unit)? = null

    // ===== 行走控制卡片（模式切换 + 各模式容器）=====
    private val controlCard = UiKit.sectionCard(ctx, null)
    private val ctrlLabels = listOf("输入输出", "方向控制", "摇杆")
    /**
     * The saved mode maps to an index: "dir" gives 1, "joy" gives 2, and any other value,
     * including an unknown one, falls back to 0 (input/output).
     */
    private var mode = when (UiPrefs.ctrlMode) { "dir" -> 1; "joy" -> 2; else -> 0 }
    /**
     * Always kept as child 0 of controlCard. rebuildSeg removes it and re-inserts a fresh row at
     * that index.
     */
    private lateinit var modeSeg: LinearLayout
    private val ioBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val telBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Created only inside buildChipCard, which runs from renderPins on bind. refreshCount checks
     * isInitialized so it can be called earlier without crashing.
     */
    private lateinit var ioCount: TextView

    private val dirBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Insertion order is up, left, right, down (the order buildDpad creates them). activateDir and
     * stopCar walk this map to restyle every key.
     */
    private val dpadButtons = LinkedHashMap<String, MaterialButton>()
    /**
     * Unit vectors as (dx, dy), with up as +y. sendDir multiplies them by the current speed.
     */
    private val dirs = mapOf("up" to (0 to 1), "down" to (0 to -1), "left" to (-1 to 0), "right" to (1 to 0))
    /**
     * Direction currently held, or null when none is held. The hold runnable resends it, and
     * stopCar only sends stop while it is non-null.
     */
    private var curDir: String? = null
    /**
     * Self-reposting resend task. Its identity is needed so removeCallbacks can cancel the exact
     * instance that was posted.
     */
    private var holdRunnable: Runnable? = null

    private val joyBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    private val stick = JoystickView(ctx, 236f, 36f)
    /**
     * Last joystick position from onMove. Both are reset to 0 on release and on hardStop, so
     * emitJoy stays silent until the next move.
     */
    private var stickX = 0; private var stickY = 0

    // ===== 速度档位（方向+摇杆共用）=====
    private val speeds = listOf(30, 55, 80)
    private val speedLabels = listOf("慢", "中", "快")
    /**
     * Index into both speeds and speedLabels, so those lists must stay the same length. The
     * default 1 selects 55 / "中".
     */
    private var spdIdx = 1
    private val speedRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val speedSegButtons = ArrayList<MaterialButton>()
    private lateinit var speedVal: TextView

    private lateinit var stopBtn: MaterialButton

    /**
     * Posts to the main looper, the same thread as touch callbacks, so the hold task and the touch
     * handlers never touch curDir concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ===== 引脚 =====
    private val level = HashMap<Int, Boolean>()    // true=高 false=低
    private val rgbLevel = HashMap<String, Boolean>() // R/G/B
    // pad GPIO -> 该焊盘 View，用于 togglePin 后只刷新样式而不整页重绘
    private val padViews = HashMap<Int, View>()

    // 只读的引脚分组
    private val readonlyKinds = setOf("strap", "uart", "usb", "adc", "cam", "mot", "psram", "flash")
    // 由专用卡片展示的引脚组，不进通用分组列表
    private val boardKinds = setOf("io", "wake")

    private val ioGroups = listOf(
        "rgb" to "板载 RGB 灯",
        "io" to "通用 IO",
        "wake" to "唤醒脚",
        "strap" to "启动脚",
        "uart" to "串口",
        "usb" to "USB",
        "adc" to "模拟输入",
        "cam" to "摄像头复用",
        "mot" to "电机复用",
        "psram" to "PSRAM 保留",
        "flash" to "Flash 保留",
    )

    /**
     * Child order in controlCard is mode row, ioBox, dirBox, joyBox, speed row, stop button.
     * rebuildSeg depends on the mode row staying at index 0.
     */
    init {
        // 模式切换 seg
        modeSeg = UiKit.segRow(ctx, ctrlLabels, mode) { switchMode(it) }
        controlCard.addView(modeSeg)

        // 模式 0：输入输出（引脚测试）
        controlCard.addView(ioBox)
        ioBox.visibility = if (mode == 0) View.VISIBLE else View.GONE

        // 模式 1：方向控制
        buildDpad()
        dirBox.visibility = if (mode == 1) View.VISIBLE else View.GONE
        controlCard.addView(dirBox)

        // 模式 2：摇杆控制
        joyBox.addView(stick)
        joyBox.addView(UiKit.text(ctx, "按住圆盘拖动，全方向无级调速，松手自动停车", 11f, 0xFF7C8A84.toInt()).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        })
        joyBox.visibility = if (mode == 2) View.VISIBLE else View.GONE
        controlCard.addView(joyBox)

        // 速度档位（控制方向/摇杆共用；输入输出测试时速度无效）
        buildSpeedRow()
        controlCard.addView(speedRow)

        // 停止按钮
        buildStopBtn()
        controlCard.addView(stopBtn)

        root.addView(controlCard)

        val telCard = UiKit.sectionCard(ctx, "实时数据")
        telCard.addView(telBox)
        root.addView(telCard)

        // 摇杆监听
        stick.listener = object : JoystickView.Listener {
            // Every move event sends a command right away. There is no repeat timer here, unlike
            // the direction pad.
            override fun onMove(x: Int, y: Int) { stickX = x; stickY = y; emitJoy() }
            // Zeroing before hardStop keeps a late emitJoy from resending the old position.
            override fun onRelease() { stickX = 0; stickY = 0; hardStop() }
        }
    }

    override fun view(): View = root

    /**
     * Can be called again for another device. Each call replaces sender and online, stops motion,
     * and rebuilds the pin area from scratch; another device starts with every level low.
     */
    override fun bind(device: DeviceDto, sender: (AssembledCommand) -> Unit) {
        if (this.device?.id != device.id) { level.clear(); rgbLevel.clear() }
        this.device = device
        this.sender = sender
        // Case-insensitive, so "ONLINE" also counts. Any other status, including an empty one,
        // leaves the panel offline, which blocks pad taps, d-pad presses and mini buttons.
        this.online = device.status.equals("online", ignoreCase = true)
        // Runs before renderPins so any held direction or joystick motion ends before the view is
        // rebuilt. A stop command is sent only if the new device is online.
        hardStop()
        renderPins(device.pins)
    }

    // -------- 切换 --------

    private fun switchMode(i: Int) {
        if (i == mode) return
        mode = i
        // Stops before the boxes swap, so a held key or stick in the control being hidden cannot
        // keep driving.
        hardStop()
        ioBox.visibility = if (i == 0) View.VISIBLE else View.GONE
        dirBox.visibility = if (i == 1) View.VISIBLE else View.GONE
        joyBox.visibility = if (i == 2) View.VISIBLE else View.GONE
        UiPrefs.ctrlMode = when (i) { 1 -> "dir"; 2 -> "joy"; else -> "io" }
        // The segment row only takes its selected index when it is built, so a new row is needed
        // for the highlight to move.
        rebuildSeg()
    }

    /** 重建 seg 让选中态生效。 */
    private fun rebuildSeg() {
        controlCard.removeView(modeSeg)
        modeSeg = UiKit.segRow(root.context, ctrlLabels, mode) { switchMode(it) }
        controlCard.addView(modeSeg, 0)
    }

    // -------- 方向控制 --------

    private fun hRow(): LinearLayout = LinearLayout(root.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
    }

    private fun spacer(): View = View(root.context).apply {
        // The 58dp height matches the arrow keys, and weight 1 takes a key-sized slot, so ▲ and ▼
        // line up over the middle column.
        layoutParams = LinearLayout.LayoutParams(0, dp(58), 1f) // 与方向键同高
    }

    private fun dpadBtn(dir: String, icon: String): MaterialButton {
        val b = MaterialButton(root.context).apply {
            text = icon
            cornerRadius = dp(12)
            setBackgroundColor(0xFF1D2723.toInt())
            setTextColor(0xFF9AA8A1.toInt())
            strokeColor = ColorStateList.valueOf(0xFF27332D.toInt()); strokeWidth = dp(1)
            layoutParams = LinearLayout.LayoutParams(0, dp(58), 1f).apply { rightMargin = dp(8) }
        }
        // Drives press-and-hold. DOWN starts sending and the resend loop, and UP or CANCEL ends it
        // for the same key only.
        b.setOnTouchListener { _, ev ->
            when (ev.action) {
                // Returning false on DOWN while offline means the view does not claim the gesture,
                // so its later UP never arrives here. When a different key was held, hardStop
                // first clears it, cancels its loop and sends stop.
                MotionEvent.ACTION_DOWN -> { if (!online) return@setOnTouchListener false; if (curDir != dir) hardStop(); curDir = dir; activateDir(dir); sendDir(dir); startHold() }
                // Ignored when another key took over curDir, so lifting a stale finger cannot stop
                // the newer direction.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (curDir == dir) stopCar()
            }
            // Consuming the event is what lets this view receive the UP and CANCEL that end the
            // hold.
            true
        }
        dpadButtons[dir] = b
        return b
    }

    private fun stopBtnDir(): MaterialButton = MaterialButton(root.context).apply {
        text = "停"
        cornerRadius = dp(29) // 圆
        setBackgroundColor(0xFF2A1417.toInt())
        setTextColor(0xFFF2716F.toInt())
        strokeColor = ColorStateList.valueOf(0xFF7A2A2E.toInt()); strokeWidth = dp(1)
        setTypeface(typeface, Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(0, dp(58), 1f).apply { rightMargin = dp(8) }
        setOnClickListener { hardStop() }
    }

    private fun buildDpad() {
        val row1 = hRow().also { it.addView(spacer()); it.addView(dpadBtn("up", "▲")); it.addView(spacer()) }
        val row2 = hRow().also { it.addView(dpadBtn("left", "◀")); it.addView(stopBtnDir()); it.addView(dpadBtn("right", "▶")) }
        val row3 = hRow().also { it.addView(spacer()); it.addView(dpadBtn("down", "▼")); it.addView(spacer()) }
        dirBox.addView(row1); dirBox.addView(row2); dirBox.addView(row3)
        dirBox.addView(UiKit.text(root.context, "按住方向键行车，松手自动停车；点中间「停」立即停止", 11f, 0xFF7C8A84.toInt()).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        })
    }

    private fun activateDir(dir: String) {
        dpadButtons.forEach { (k, b) ->
            val onColor = 0xFF46C983.toInt()
            // The active key gets a translucent green fill (alpha 46 of 255) with a solid green
            // stroke and text. Every other key is returned to the idle colours.
            if (k == dir) { b.setBackgroundColor(Color.argb(46, 70, 201, 131)); b.strokeColor = ColorStateList.valueOf(onColor); b.setTextColor(onColor) }
            else { b.setBackgroundColor(0xFF1D2723.toInt()); b.strokeColor = ColorStateList.valueOf(0xFF27332D.toInt()); b.setTextColor(0xFF9AA8A1.toInt()) }
        }
    }

    private fun sendDir(dir: String) {
        // Unknown keys send nothing. At spdIdx 1, "left" gives move(-55, 0) and "up" gives move(0,
        // 55). Speed is read on each call, so changing the level mid-hold affects the next resend.
        val (dx, dy) = dirs[dir] ?: return
        val v = speeds[spdIdx]
        sender?.invoke(ControlAssembler.move(dx * v, dy * v))
    }

    private fun startHold() {
        holdRunnable?.let { handler.removeCallbacks(it) }
        holdRunnable = object : Runnable {
            // Reposts whatever holdRunnable is at run time. Once stopCar removes the callback, no
            // repost is queued and the loop ends.
            override fun run() { curDir?.let { sendDir(it) }; holdRunnable?.let { handler.postDelayed(it, 300) } }
        }
        // The first resend comes 300ms after the immediate send on ACTION_DOWN, then every 300ms
        // after that.
        handler.postDelayed(holdRunnable!!, 300)
    }

    private fun stopCar() {
        // 只在有方向键按住时才发 stop
        if (curDir != null) sender?.invoke(ControlAssembler.stop())
        curDir = null
        // Cancels the queued resend so it cannot fire after curDir was cleared and send a stale
        // direction.
        holdRunnable?.let { handler.removeCallbacks(it) }
        dpadButtons.values.forEach { b ->
            b.setBackgroundColor(0xFF1D2723.toInt())
            b.strokeColor = ColorStateList.valueOf(0xFF27332D.toInt())
            b.setTextColor(0xFF9AA8A1.toInt())
        }
    }

    // -------- 摇杆 --------

    /** 摇杆无级调速：圆盘 -100..100 * 当前 speeds 上限，全方向比例调速；过小跳过防漂移。 */
    private fun emitJoy() {
        // A held stick dragged back to the centre sends stop. Stopping on release goes through
        // hardStop instead.
        if (stickX == 0 && stickY == 0) { sender?.invoke(ControlAssembler.stop()); return }
        val v = speeds[spdIdx]
        // Scales the stick's range to the current speed cap, with x and y scaled independently. At
        // speed 55, x=50 gives 27.5, which rounds to 28, and y=-100 gives -55.
        val x = (stickX * v / 100.0).roundToInt()
        val y = (stickY * v / 100.0).roundToInt()
        // Dead zone: only when both scaled values are under 3 is stop sent instead of the move.
        // At speed 30, x=8 gives 2.4 and rounds to 2, so it stops. x=9 gives 2.7, rounds to 3,
        // and is sent.
        if (kotlin.math.abs(x) < 3 && kotlin.math.abs(y) < 3) { sender?.invoke(ControlAssembler.stop()); return }
        sender?.invoke(ControlAssembler.move(x, y))
    }

    // -------- 速度档位 --------

    private fun pillBg(bg: Int, stroke: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radius; setColor(bg); setStroke(dp(1), stroke) }

    private fun buildSpeedRow() {
        val lab = TextView(root.context).apply {
            text = "速度"; setTextColor(0xFF9AA8A1.toInt()); textSize = 13f
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        }
        val seg = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = pillBg(0xFF1D2723.toInt(), 0xFF27332D.toInt(), dp(20).toFloat())
            setPadding(dp(3), dp(3), dp(3), dp(3))
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(12); rightMargin = dp(12) }
        }
        speedLabels.forEachIndexed { i, l ->
            val b = MaterialButton(root.context).apply {
                text = l; cornerRadius = dp(17)
                applySpeedSeg(this, i == spdIdx)
                // Only changes the stored level and its display. Nothing is sent, and the new
                // speed applies from the next direction resend or joystick move.
                setOnClickListener { spdIdx = i; refreshSpeedSeg(); speedVal.text = speeds[spdIdx].toString() }
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            speedSegButtons.add(b)
            seg.addView(b)
        }
        speedVal = TextView(root.context).apply {
            text = speeds[spdIdx].toString(); setTextColor(0xFF46C983.toInt()); textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(dp(34), WRAP_CONTENT)
        }
        speedRow.addView(lab)
        speedRow.addView(seg)
        speedRow.addView(speedVal)
        speedRow.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
    }

    private fun applySpeedSeg(b: MaterialButton, on: Boolean) {
        if (on) {
            b.setBackgroundColor(0xFF46C983.toInt()); b.setTextColor(0xFF062B12.toInt())
            b.setTypeface(b.typeface, Typeface.BOLD)
        } else {
            b.setBackgroundColor(Color.TRANSPARENT); b.setTextColor(0xFF9AA8A1.toInt())
            b.setTypeface(b.typeface, Typeface.NORMAL)
        }
    }

    /**
     * Restyles all level buttons so exactly the one at spdIdx is highlighted.
     */
    private fun refreshSpeedSeg() { speedSegButtons.forEachIndexed { i, b -> applySpeedSeg(b, i == spdIdx) } }

    // -------- 停止 --------

    private fun buildStopBtn() {
        stopBtn = MaterialButton(root.context).apply {
            text = "停止"; cornerRadius = dp(9)
            setBackgroundColor(0xFFF2716F.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            textSize = 17f; letterSpacing = 0.12f
            setOnClickListener { hardStop() }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(58)).apply { topMargin = dp(16) }
        }
    }

    /**
     * Unlike stopCar, this also clears the joystick position and sends stop whenever online, even
     * if nothing was held. With a direction held and online, stop is therefore sent twice.
     */
    private fun hardStop() {
        stopCar()
        stickX = 0; stickY = 0
        if (online) sender?.invoke(ControlAssembler.stop())
    }

    // -------- 引脚渲染 --------

    private fun renderPins(pins: List<PinDto>) {
        // Drops old views and pad references so togglePin and resetPins only restyle pads that are
        // on screen.
        ioBox.removeAllViews()
        padViews.clear()
        // Pins whose kind is missing from ioGroups never get a card.
        val byKind = pins.groupBy { it.kind }

        // ===== 引脚测试板卡 =====
        ioBox.addView(buildChipCard(pins.isEmpty()))

        // ===== 通用 IO（逐引脚 标签/功能 白话 + 该引脚可用按钮组合）=====
        ioGroups.forEach { (kind, title) ->
            val list = byKind[kind] ?: return@forEach
            // Every kind in ioGroups except "rgb" is in boardKinds or readonlyKinds, so "rgb" is the
            // only group that can produce a card here.
            if (kind in boardKinds || kind in readonlyKinds) return@forEach
            val card = UiKit.sectionCard(root.context, title)
            list.forEach { pin ->
                card.addView(pinRow(pin, kind))
            }
            ioBox.addView(card)
        }
    }

    // ===== 引脚测试板卡（V1601 底板 + 芯片）=====

    private fun buildChipCard(noPins: Boolean): LinearLayout {
        val col = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }

        // The hint switches on whether the device sent any pins at all.
        col.addView(UiKit.text(root.context,
            if (noPins) "该设备不上报引脚状态，显示的是你最后一次下发的状态"
            else "点焊盘切换输出电平，状态来自设备实时上报",
            11f, root.context.getColor(R.color.sub)).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }
        })

        // 底板本体：三列 = 左焊盘 | 芯片 | 右焊盘
        val board = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(9).toFloat()
                setColor(root.context.getColor(R.color.card))
                setStroke(dp(1), root.context.getColor(R.color.card_line))
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        val leftCol = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        val mid = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(dp(96), WRAP_CONTENT).apply { leftMargin = dp(6); rightMargin = dp(6) }
        }
        val rightCol = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        // Pads are built from the fixed lists, not from the device's pins. On/off state comes from
        // the local level map.
        leftPads.forEach { leftCol.addView(padRow(it, alignStart = true)) }
        rightPads.forEach { rightCol.addView(padRow(it, alignStart = false)) }
        buildChip(mid)
        board.addView(leftCol); board.addView(mid); board.addView(rightCol)
        col.addView(board)

        // 操作行：高电平计数 + 全部关闭（ioCount 由 refreshCount 写入）
        val btnRow = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
        }
        ioCount = TextView(root.context).apply { textSize = 12f }
        val resetBtn = TextView(root.context).apply {
            text = "全部关闭"; textSize = 12f; setTextColor(root.context.getColor(R.color.online))
            setPadding(dp(11), dp(4), dp(11), dp(4))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(5).toFloat()
                setColor(0x1446C983); setStroke(dp(1), 0xFF24563A.toInt())
            }
            setOnClickListener { resetPins() }
        }
        btnRow.addView(ioCount)
        btnRow.addView(View(root.context).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
        btnRow.addView(resetBtn)
        col.addView(btnRow)

        // Must come after ioCount is assigned a few lines up, otherwise the count would not show
        // until the next toggle.
        refreshCount()
        return col
    }

    /** 焊盘规格：fixed=电源脚（5V/G/3.3），readonly=只读，其余可切换。 */
    private data class PadSpec(val label: String, val gpio: Int?, val fixed: Boolean = false, val readonly: Boolean = false)

    /**
     * Declared after init, so this value exists only once construction finishes. Reading it from
     * init would find it unset. Only renderPins reads it, through bind.
     */
    private val leftPads = listOf(
        PadSpec("5V", null, fixed = true), PadSpec("G", null, fixed = true), PadSpec("3.3", null, fixed = true),
        PadSpec("4", 4), PadSpec("3", 3), PadSpec("2", 2), PadSpec("1", 1), PadSpec("0", 0),
    )
    /**
     * Each right-hand pad's label is just its GPIO number, with no fixed or readonly flag, so all
     * of them are toggleable.
     */
    private val rightPads = listOf(5, 6, 7, 8, 9, 10, 20, 21).map { PadSpec(it.toString(), it) }

    private val padOffBg = 0xFF1D2723.toInt()
    private val padOffLine = 0xFFC9A24A.toInt()
    private val padOnBg = 0xFF46C983.toInt()
    private val padOnLine = 0xFF5FD79A.toInt()
    private val padFixBg = 0xFF241C10.toInt()
    private val padFixLine = 0xFF7A6132.toInt()
    private val padRoBg = 0xFF202824.toInt()
    private val padRoLine = 0xFF33403A.toInt()
    private val padLabel = 0xFFA8B4AE.toInt()
    private val padRoLabel = 0xFF66756E.toInt()
    private val midTxt = 0xFFE8EFEA.toInt()
    private val dotBg = 0xFF2C3A45.toInt()
    private val dotLine = 0xFF455562.toInt()

    /** 一行：标签 + 间隔 + 焊盘，左右两列方向相反。 */
    private fun padRow(p: PadSpec, alignStart: Boolean): LinearLayout {
        val row = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(24))
        }
        val label = UiKit.text(root.context, p.label, 12f,
            if (p.readonly) padRoLabel else padLabel)
        val pad = makePad(p)
        val gap = View(root.context).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }
        if (alignStart) { row.addView(label); row.addView(gap); row.addView(pad) }   // 左：标签近边，焊盘近中
        else { row.addView(pad); row.addView(gap); row.addView(label) }             // 右：焊盘近中，标签近边
        return row
    }

    private fun makePad(p: PadSpec): View {
        val pad = View(root.context)
        val sz = dp(24)
        pad.layoutParams = LinearLayout.LayoutParams(sz, sz)
        // Power pads (gpio null) and GPIOs never set in level are drawn as low.
        val on = p.gpio?.let { level[it] } ?: false
        applyPadStyle(pad, p, on)
        // Power pads are not registered, so restyling by GPIO number can only reach toggleable
        // pads.
        p.gpio?.let { padViews[it] = pad }
        pad.setOnClickListener {
            // Power pads, read-only pads and offline devices swallow the tap without sending
            // anything.
            if (p.fixed || p.readonly || p.gpio == null || !online) return@setOnClickListener
            togglePin(p.gpio)
        }
        return pad
    }

    /** 按焊盘类型与电平设置样式。 */
    private fun applyPadStyle(v: View, p: PadSpec, on: Boolean) {
        val g = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = dp(7).toFloat()
        }
        when {
            // Fixed and read-only looks take priority, so the level is ignored for those pads.
            p.fixed -> { g.setColor(padFixBg); g.setStroke(dp(1), padFixLine) }
            p.readonly -> { g.setColor(padRoBg); g.setStroke(dp(1), padRoLine) }
            on -> { g.setColor(padOnBg); g.setStroke(dp(1), padOnLine) }
            else -> { g.setColor(padOffBg); g.setStroke(dp(1), padOffLine) }
        }
        v.background = g
    }

    /** 中央芯片：两个圆点 + 型号 + ESP32-C3 + 「Super Mini」标签。 */
    private fun buildChip(mid: LinearLayout) {
        val dotRow = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
            fun dotView() = View(root.context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(7), dp(7))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(dotBg); setStroke(dp(1), dotLine)
                }
            }
            addView(dotView())
            addView(View(root.context).apply { layoutParams = LinearLayout.LayoutParams(dp(38), 1) })
            addView(dotView())
        }
        mid.addView(dotRow)
        mid.addView(UiKit.text(root.context, "V1601", 14f, midTxt, true).apply { letterSpacing = 0.15f })
        mid.addView(chipTag("ESP32-C3", 10f, 0xFFE8EDF1.toInt(), dp(7), dp(3)).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        })
        mid.addView(chipTag("Super Mini", 12f, 0xFFF2F5F7.toInt(), dp(10), dp(5)).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        })
    }

    private fun chipTag(text: String, size: Float, bg: Int, hPad: Int, vPad: Int): TextView =
        TextView(root.context).apply {
            this.text = text; textSize = size; setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF0F1418.toInt()); setPadding(hPad, vPad, hPad, vPad)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(2).toFloat(); setColor(bg)
            }
        }

    private fun togglePin(gpio: Int) {
        // A GPIO missing from level counts as low, so its first tap sets it high.
        val on = !(level[gpio] ?: false)
        level[gpio] = on
        // After sending, the pad is restyled using a blank PadSpec whose fixed and readonly
        // default to false, so only the level decides the look. This holds because makePad lets
        // only toggleable pads reach togglePin.
        sender?.invoke(ControlAssembler.gpio(gpio, on))
        // 只刷对应焊盘样式，不重绘整页
        padViews[gpio]?.let { applyPadStyle(it, PadSpec("", gpio), on) }
        // Recounted from level, so high/low presses on pin rows are included too.
        refreshCount()
    }

    private fun resetPins() {
        // Copies the high keys first so the map can be written while looping. If nothing is high,
        // no command is sent and the count just refreshes.
        val active = level.filterValues { it }.keys.toList()
        active.forEach { level[it] = false; sender?.invoke(ControlAssembler.gpio(it, false)) }
        // GPIOs without a pad view (set only from pin rows) are lowered in level and on the
        // device, but have nothing to restyle.
        active.forEach { padViews[it]?.let { v -> applyPadStyle(v, PadSpec("", it), false) } }
        refreshCount()
    }

    private fun refreshCount() {
        // Before the first bind, the chip card and its counter do not exist yet.
        if (!::ioCount.isInitialized) return // 板卡尚未创建
        val hi = level.count { it.value }
        val sb = SpannableStringBuilder()
        sb.append("高电平 ")
        // Only the number is coloured. For "高电平 2 路", s=4 and e=5, so the span covers just "2".
        val s = sb.length; sb.append(hi.toString()); val e = sb.length
        sb.append(" 路")
        sb.setSpan(ForegroundColorSpan(root.context.getColor(R.color.online)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ioCount.text = sb
        ioCount.setTextColor(root.context.getColor(R.color.sub))
    }

    private fun pinRow(pin: PinDto, kind: String): LinearLayout {
        val row = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }
        }
        val info = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        // 标签 + GPIO，功能 白话 · 备注
        val name = UiKit.text(root.context, "${pin.label.ifBlank { pin.name }}  GPIO${pin.gpio}", 14f,
            root.context.getColor(R.color.txt), true)
        // Joins the non-blank name and note with " · ". A blank name is dropped, so only the note
        // appears. When both are blank, no second line is added.
        val func = listOfNotNull(pin.name.ifBlank { null }, pin.note).filter { it.isNotBlank() }.joinToString(" · ")
        info.addView(name)
        if (func.isNotBlank()) info.addView(UiKit.text(root.context, func, 12f, root.context.getColor(R.color.sub)))

        row.addView(info)

        // 该引脚可用按钮组合
        row.addView(buttonGroup(pin, kind))
        return row
    }

    private fun buttonGroup(pin: PinDto, kind: String): LinearLayout {
        val g = LinearLayout(root.context).apply { orientation = LinearLayout.HORIZONTAL }
        // Read-only kinds get a single label and no buttons, so nothing can be sent for them.
        if (kind in readonlyKinds) {
            g.addView(UiKit.pill(root.context, false, "只读"))
            return g
        }
        if (kind == "rgb") {
            listOf("R" to "红", "G" to "绿", "B" to "蓝").forEach { (k, label) ->
                g.addView(miniBtn(label) {
                    // State is keyed by GPIO plus channel letter, e.g. GPIO 8 red becomes "8R", so
                    // each channel toggles independently.
                    val key = "${pin.gpio}$k"
                    val on = !(rgbLevel[key] ?: false)
                    rgbLevel[key] = on
                    sender?.invoke(ControlAssembler.ledc(k, on))
                })
            }
            g.addView(miniBtn("全灭") {
                // Clearing the map makes the next press of any channel send on=true again.
                rgbLevel.clear(); sender?.invoke(ControlAssembler.rgb(0, 0, 0))
            })
            return g
        }
        // High and low write level before sending, but do not restyle pads or refresh the count.
        // Those update on the next toggle or render.
        g.addView(miniBtn("高") { level[pin.gpio] = true; sender?.invoke(ControlAssembler.gpio(pin.gpio, true)) })
        g.addView(miniBtn("低") { level[pin.gpio] = false; sender?.invoke(ControlAssembler.gpio(pin.gpio, false)) })
        g.addView(miniBtn("输入") { sender?.invoke(ControlAssembler.pinMode(pin.gpio, "in")) })
        g.addView(miniBtn("上拉") { sender?.invoke(ControlAssembler.pinMode(pin.gpio, "up")) })
        return g
    }

    private fun miniBtn(text: String, onClick: () -> Unit): MaterialButton =
        MaterialButton(root.context).apply {
            this.text = text; cornerRadius = dp(8); minHeight = dp(34)
            setBackgroundColor(root.context.getColor(R.color.chip)); setTextColor(root.context.getColor(R.color.chip_txt))
            strokeColor = ColorStateList.valueOf(root.context.getColor(R.color.line)); strokeWidth = dp(1)
            // The online gate sits here, so none of the callbacks passed in need their own check.
            setOnClickListener { if (online) onClick() }
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) }
        }

    // -------- 实时数据 --------

    override fun onTelemetry(t: TelemetryDto) { renderTel(t.data) }

    private fun renderTel(d: JSONObject) {
        telBox.removeAllViews()
        // linkedMapOf keeps this display order. Keys are the JSON field names read from the
        // telemetry payload.
        val rows = linkedMapOf(
            "信号" to "rssi",
            "堆内存" to "heap_free",
            "IP" to "ip",
            "A0" to "a0",
            "板载 LED" to "led",
        )
        var any = false
        rows.forEach { (label, key) ->
            val v = d.optString(key, "")
            // Missing or blank fields are skipped, so the list only shows what this report
            // actually contains.
            if (v.isNotBlank()) { telBox.addView(UiKit.telRow(root.context, label, v)); any = true }
        }
        // Shown when none of the five keys had a non-blank value, including an empty payload.
        if (!any) telBox.addView(UiKit.text(root.context, "暂无上报数据", 13f, root.context.getColor(R.color.sub)))
    }

    override fun release() {
        // Only cancels the resend loop and unhooks the joystick. No stop command is sent from
        // here.
        holdRunnable?.let { handler.removeCallbacks(it) }
        stick.listener = null
    }

    // -------- helpers --------

    private fun dp(v: Int): Int = UiKit.dp(root.context, v)
    /**
     * Set only by bind. Until then it stays false, so every online-gated control ignores input.
     */
    private var online = false
}
