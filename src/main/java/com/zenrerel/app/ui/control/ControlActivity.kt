/*
 * Runs the control screen for one device. It loads the device detail, renders the header, builds a
 * panel through PanelFactory and then appends a wheel-speed card (vehicles only), a command-log
 * card and a collapsible custom-command card. Commands from the panel or the custom box go through
 * DeviceApi.command and are logged. Some of them start an acknowledgement loop that polls that
 * command's status until it resolves or gives up. While the activity is started, 200 ms telemetry
 * polling feeds the panel and the chart, and records the latest left/right values that the
 * acknowledgement loop compares against. Setup order matters: renderHead sets offlineLocked before
 * attachPanel applies it, and the cards exist only after attachPanel.
 */
package com.zenrerel.app.ui.control

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.MeetingApi
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.domain.AssembledCommand
import com.zenrerel.app.service.PollingManager
import com.zenrerel.app.ui.meet.MeetRoomActivity
import com.zenrerel.app.ui.panel.Panel
import com.zenrerel.app.ui.panel.PanelFactory
import com.zenrerel.app.ui.widget.UiKit
import com.zenrerel.app.ui.widget.WheelSpeedChartView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Expects an int extra under EXTRA_ID and an optional name under EXTRA_NAME; a missing id reads as
 * 0, which leaves the screen showing only an error notice.
 */
class ControlActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ID = "device_id"
        const val EXTRA_NAME = "device_name"
        /**
         * The first poll runs immediately and each later one waits 1500 ms. With ACK_MAX 20, the
         * twentieth poll starts after 19 delays (28.5 s plus request time), and if it still
         * reports neither executed nor failed the command is marked as timed out.
         */
        private const val ACK_INTERVAL = 1500L
        private const val ACK_MAX = 20
    }

    private lateinit var container: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var meta: TextView
    private lateinit var pillBox: LinearLayout
    private lateinit var notice: TextView

    private var deviceId = 0
    private var device: DeviceDto? = null
    private var panel: Panel? = null
    /**
     * Set only by renderHead; while true, panel commands are refused with a toast and the panel is
     * dimmed and disabled.
     */
    private var offlineLocked = false
    /**
     * Prevents a second meeting lookup or create while one is in flight; every exit path of
     * inviteMeeting resets it.
     */
    private var inviting = false

    // 轮速曲线
    private var chart: WheelSpeedChartView? = null
    private var chartHint: TextView? = null
    /**
     * Once any telemetry sample carries a wheel value, this stays true until attachChartIfVehicle
     * resets it, so a later blank sample does not bring the hint back.
     */
    private var wheelHasData = false

    // 指令记录 / 回执
    private val logs = mutableListOf<LogRow>()
    private var logBox: LinearLayout? = null
    private var ackLine: TextView? = null
    /**
     * Drives renderAckLine: "idle" hides the line, "ok" is green, "fail" is red, and anything else
     * uses the muted colour.
     */
    private var ackStatus = "idle" // idle | pending | ok | warn | fail
    private var ackText = ""
    private var ackCid = 0
    /**
     * Counts polls for the current acknowledgement and is reset by beginAck; failed requests count
     * too.
     */
    private var ackRounds = 0
    /**
     * Holds the pending delayed poll so clearAck can remove it from ackHandler.
     */
    private var ackRunnable: Runnable? = null
    private val ackHandler = Handler(Looper.getMainLooper())
    /**
     * Telemetry values captured when an acknowledgement starts; finishAck compares them with the
     * current values.
     */
    private var snapLeft = "—"
    private var snapRight = "—"
    /**
     * Latest wheel values from the high-frequency telemetry, or "—" when the sample lacks the key.
     */
    private var telLeft = "—"
    private var telRight = "—"

    // 展开式高级指令
    private var showAdv = false
    private var advBox: LinearLayout? = null
    private var customCmd: EditText? = null
    private var customParams: EditText? = null

    private val polling = PollingManager()
    private val clockFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    /**
     * Server command states mapped to log labels; "timeout" deliberately shares the "sent" label,
     * and renderLogs uses that same label for any state not listed.
     */
    private val stateText = mapOf(
        "pending" to "待下发", "sent" to "已下发", "executed" to "已执行",
        "timeout" to "已下发", "failed" to "失败"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)

        deviceId = intent.getIntExtra(EXTRA_ID, 0)
        val name = intent.getStringExtra(EXTRA_NAME) ?: "设备"

        container = findViewById(R.id.panel_container)
        titleView = findViewById(R.id.tv_title)
        meta = findViewById(R.id.tv_meta)
        pillBox = findViewById(R.id.head_pill)
        notice = findViewById(R.id.notice_off)

        titleView.text = name
        // Returning here leaves no panel or cards, and onStart also skips polling for id 0.
        if (deviceId == 0) {
            showNotice("缺少设备参数", true); return
        }

        // 「一起控车」按钮加到头部
        val inviteBtn = UiKit.actionButton(this, "一起控车 · 多人", false) { inviteMeeting() }.apply {
            // Full width with a 12 dp top gap, added below the existing header views.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(this@ControlActivity, 12) }
        }
        findViewById<LinearLayout>(R.id.detail_head).addView(inviteBtn)

        loadDetail()
    }

    private fun showNotice(text: String, error: Boolean = false) {
        notice.visibility = View.VISIBLE
        notice.text = text
        notice.setTextColor(getColor(if (error) R.color.err else R.color.sub))
    }

    /**
     * Runs through DeviceApi's result callback: a null detail is stored and reported as an error,
     * while a non-null one goes through header, then panel, then command history, in that order.
     */
    private fun loadDetail() {
        showNotice("加载设备…")
        DeviceApi.detail(deviceId) { res ->
            res.onSuccess { d ->
                device = d
                if (d == null) { showNotice("设备详情为空", true); return@onSuccess }
                renderHead(d)
                attachPanel(d)
                loadCommands()
            }.onFailure { showNotice(it.message ?: "加载失败", true) }
        }
    }

    private fun renderHead(d: DeviceDto) {
        val online = d.status.equals("online", true)
        // Title falls back from name to deviceId to the default label, each step taken only when
        // the previous one is blank.
        titleView.text = d.name.ifBlank { d.deviceId.ifBlank { "设备" } }
        // productName is preferred over productKey and a blank deviceId is dropped; e.g.
        // productName null, productKey "pk", deviceId "d1" gives "pk · d1".
        meta.text = listOfNotNull(d.productName ?: d.productKey, d.deviceId.takeIf { it.isNotBlank() }).joinToString(" · ")

        pillBox.removeAllViews()
        pillBox.addView(UiKit.pill(this, online, if (online) "在线" else "离线"))

        if (!online) {
            offlineLocked = true
            showNotice("设备离线，指令可能无法到达，恢复在线后可操作。")
            // Overrides the grey colour that showNotice just applied with an amber warning colour.
            notice.setTextColor(0xFF8A6D1F.toInt())
        } else {
            offlineLocked = false
            notice.visibility = View.GONE
        }
    }

    /**
     * Releases any previous panel before replacing it, and clears the container so repeated loads
     * do not stack views. The add order sets the screen order: panel, wheel-speed card, command
     * log, custom command. Panel output is routed to sendCommand.
     */
    private fun attachPanel(d: DeviceDto) {
        panel?.release()
        val p = PanelFactory.create(this, d.panelType)
        p.bind(d) { cmd -> sendCommand(cmd) }
        container.removeAllViews()
        container.addView(p.view())
        panel = p
        // Applied after the view is attached so the lock recorded by renderHead covers the new
        // panel.
        applyOfflineLock(offlineLocked)
        attachChartIfVehicle(d)   // 小车：页面内嵌轮速曲线
        buildExtraCards()          // 指令记录 + 展开式高级指令
    }

    private fun applyOfflineLock(locked: Boolean) {
        panel?.view()?.let { v ->
            v.alpha = if (locked) 0.5f else 1f
            setViewEnabled(v, !locked)
        }
    }

    /**
     * Recurses through every descendant, because disabling a ViewGroup alone leaves its children
     * clickable.
     */
    private fun setViewEnabled(v: View, enabled: Boolean) {
        v.isEnabled = enabled
        if (v is ViewGroup) for (i in 0 until v.childCount) setViewEnabled(v.getChildAt(i), enabled)
    }

    /* ---------- 轮速曲线：仅小车面板；遥测无轮速时显示说明 ---------- */

    private fun attachChartIfVehicle(d: DeviceDto) {
        // Cleared first so that for non-vehicle panels chart stays null and the telemetry
        // callback's chart?.push does nothing.
        chart = null; chartHint = null; wheelHasData = false
        val isVehicle = d.panelType == "vehicle" || d.panelType == "legacy_car"
        if (!isVehicle) return
        val card = UiKit.sectionCard(this, "轮速曲线")

        // 图例（左/右）
        val legend = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        legend.addView(UiKit.text(this, "● 左轮", 12f, getColor(R.color.primary)).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        legend.addView(UiKit.text(this, "● 右轮", 12f, getColor(R.color.ico_blue)))
        card.addView(legend)

        chart = WheelSpeedChartView(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(this@ControlActivity, 120)).apply { topMargin = UiKit.dp(this@ControlActivity, 8) }
        }
        card.addView(chart!!)

        chartHint = UiKit.text(this, "该设备不上报轮速", 12f, getColor(R.color.offline)).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(this@ControlActivity, 6) }
        }
        card.addView(chartHint!!)
        container.addView(card)
    }

    // 空白或“—”视为无轮速数据
    private fun parseWheel(v: String?): Float? =
        if (v.isNullOrBlank() || v == "—") null else v.trim().toFloatOrNull()

    private fun updateChartHint() {
        val l = parseWheel(telLeft); val r = parseWheel(telRight)
        // Either wheel alone is enough to count as data.
        if (l != null || r != null) {
            wheelHasData = true
            chartHint?.visibility = View.GONE
        } else if (!wheelHasData) {
            chartHint?.visibility = View.VISIBLE
        }
    }

    /* ---------- 指令记录卡 + 展开式高级指令卡（追加在面板之后） ---------- */

    private fun buildExtraCards() {
        // 指令记录
        val log = UiKit.sectionCard(this, "指令记录")
        // Header row: a weighted title plus a "refresh" label that reloads the history from the
        // server.
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        head.addView(UiKit.text(this, "指令记录", 14f, getColor(R.color.txt), true).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        })
        head.addView(UiKit.text(this, "刷新", 13f, getColor(R.color.primary)).apply {
            setOnClickListener { loadCommands() }
        })
        log.addView(head)

        // 回执提示行（下发 → 设备已执行 / 超时未响应）
        ackLine = TextView(this).apply {
            visibility = View.GONE; textSize = 13f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(this@ControlActivity, 8) }
        }
        // Stays hidden until renderAckLine sees a non-idle status.
        log.addView(ackLine!!)

        logBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        log.addView(logBox!!)
        container.addView(log)

        // 展开式自定义指令
        val adv = UiKit.sectionCard(this, null)
        val toggle = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        toggle.addView(UiKit.text(this, "高级：自定义指令", 14f, getColor(R.color.txt), true).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        })
        // Built from showAdv, so a rebuilt card keeps the expanded or collapsed state it had
        // before.
        val arrow = UiKit.text(this, if (showAdv) "收起 ▲" else "展开 ▼", 13f, getColor(R.color.offline))
        toggle.addView(arrow)
        toggle.setOnClickListener {
            showAdv = !showAdv
            advBox?.visibility = if (showAdv) View.VISIBLE else View.GONE
            arrow.text = if (showAdv) "收起 ▲" else "展开 ▼"
        }
        adv.addView(toggle)

        advBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (showAdv) View.VISIBLE else View.GONE
        }
        // advEdit adds each field to advBox itself, so advBox must already be assigned here; call
        // order puts the command field above the params field, and both sit above the send button.
        customCmd = advEdit("如 MOV|0|60 / S / LED|1")
        customParams = advEdit("参数 JSON（可选），如 {\"speed\":60}")
        advBox!!.addView(
            UiKit.actionButton(this, "发送指令", true) { sendCustom() }.apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(this@ControlActivity, 10) }
            }
        )
        adv.addView(advBox!!)
        container.addView(adv)

        renderLogs()
    }

    private fun advEdit(hint: String): EditText = EditText(this).apply {
        this.hint = hint; textSize = 14f; setTextColor(getColor(R.color.txt))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        (layoutParams as LinearLayout.LayoutParams).topMargin = UiKit.dp(this@ControlActivity, 8)
        // The field attaches to whatever advBox currently holds; if advBox is null it is created
        // but never shown.
        advBox?.addView(this)
    }

    private fun sendCommand(cmd: AssembledCommand) {
        // Custom commands from sendCustom bypass this check.
        if (offlineLocked) {
            Toast.makeText(this, "设备离线，指令可能无法到达，恢复在线后可操作。", Toast.LENGTH_SHORT).show()
            return
        }
        DeviceApi.command(deviceId, cmd.command, cmd.params) { res ->
            res.onSuccess { o ->
                val cid = o?.optInt("command_id", 0) ?: 0
                val published = o?.optBoolean("published", true) ?: true
                val note = o?.optString("note", "") ?: ""
                if (!published && note.isNotBlank()) {
                    Toast.makeText(this, note, Toast.LENGTH_SHORT).show()
                }
                addLog(cmd.command, cid, if (cid > 0) "sent" else "failed")
                if (needsAck(cmd.command) && cid > 0) beginAck(cid, cmd.command)
            }.onFailure {
                Toast.makeText(this, "下发失败：${it.message}", Toast.LENGTH_SHORT).show()
                addLog(cmd.command, 0, "failed")
            }
        }
    }

    /**
     * E.g. "S" and "LED|1" are tracked, while "MOV|0|60" is not.
     */
    private fun needsAck(c: String) = c == "S" || c.startsWith("LED")

    /**
     * Replaces the local log with at most the first 12 server records in the order returned; a
     * failed request leaves the current list untouched.
     */
    private fun loadCommands() {
        DeviceApi.commands(deviceId) { res ->
            res.onSuccess { list ->
                logs.clear()
                list.take(12).forEach { d ->
                    logs.add(LogRow(d.command, d.id, UiKit.fmtTime(d.sentAt), d.status))
                }
                renderLogs()
            }
        }
    }

    private data class LogRow(val cmd: String, val cid: Int, val time: String, val state: String)

    private fun addLog(cmd: String, cid: Int, state: String) {
        /**
         * Newest first; pushing a 13th row drops the oldest one at the end, keeping the cap of 12
         * used by loadCommands.
         */
        logs.add(0, LogRow(cmd, cid, clockFmt.format(Date()), state))
        if (logs.size > 12) logs.removeAt(logs.size - 1)
        renderLogs()
    }

    private fun markLog(cid: Int, state: String) {
        // Id 0 is skipped because every failed send is logged with id 0. Only the first row with a
        // matching id is updated, and the log is redrawn even when no row matches.
        if (cid == 0) return
        val i = logs.indexOfFirst { it.cid == cid }
        if (i >= 0) logs[i] = logs[i].copy(state = state)
        renderLogs()
    }

    private fun renderLogs() {
        // Null until buildExtraCards runs, so history that arrives earlier is kept in logs and
        // drawn later.
        val box = logBox ?: return
        box.removeAllViews()
        if (logs.isEmpty()) {
            box.addView(UiKit.text(this, "暂无指令", 13f, getColor(R.color.offline)).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(this@ControlActivity, 8) }
            })
            return
        }
        for (l in logs) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(this@ControlActivity, 8) }
            }
            row.addView(UiKit.text(this, l.cmd, 14f, getColor(R.color.txt)).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            row.addView(UiKit.text(this, l.time, 12f, getColor(R.color.offline)))
            // Only "executed" gets the highlighted pill; all other states use the plain style.
            val executed = l.state == "executed"
            val lbl = stateText[l.state] ?: "已下发"
            row.addView(UiKit.pill(this, executed, lbl).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = UiKit.dp(this@ControlActivity, 10) }
            })
            box.addView(row)
        }
    }

    // ===== CMD 回执：短轮询 commands 直到 executed/failed，或轮速有变化判定执行，或超时 =====
    private fun beginAck(cid: Int, cmd: String) {
        // Cancels any queued poll from an earlier acknowledgement, so only one command is tracked
        // by scheduled polls at a time.
        clearAck()
        ackCid = cid; ackRounds = 0
        snapLeft = telLeft; snapRight = telRight
        ackStatus = "pending"; ackText = "指令下发中…（$cmd）"; renderAckLine()
        pollAck(cid, cmd)
    }

    private fun pollAck(cid: Int, cmd: String) {
        // Incremented before the request, so the first poll is round 1; the query is filtered by
        // this command id and reads the first record's status.
        ackRounds++
        DeviceApi.commands(deviceId, cid) { res ->
            res.onSuccess { list ->
                val st = list.firstOrNull()?.status
                when {
                    st == "executed" -> finishAck("ok", cmd, cid, "executed")
                    st == "failed" -> finishAck("fail", cmd, cid, "failed")
                    ackRounds >= ACK_MAX -> finishAck("warn", cmd, cid, "sent")
                    else -> scheduleAck(cid, cmd)
                }
            }.onFailure {
                // A failed request uses up a round just like an unresolved status.
                if (ackRounds >= ACK_MAX) finishAck("warn", cmd, cid, "sent") else scheduleAck(cid, cmd)
            }
        }
    }

    private fun scheduleAck(cid: Int, cmd: String) {
        val r = Runnable { pollAck(cid, cmd) }
        ackRunnable = r
        ackHandler.postDelayed(r, ACK_INTERVAL)
    }

    /**
     * A timeout is upgraded to success when either wheel value changed since beginAck; e.g. a
     * snapshot of "—"/"—" and current values "12"/"12" become "ok" and mark the row "executed". A
     * "fail" result is never upgraded.
     */
    private fun finishAck(status: String, cmd: String, cid: Int, state: String) {
        var st = status
        var s = state
        clearAck()
        if (st == "warn" && (telLeft != snapLeft || telRight != snapRight)) { st = "ok"; s = "executed" }
        ackStatus = st
        ackText = when (st) {
            "ok" -> "设备已执行：$cmd"
            "fail" -> "下发失败：$cmd"
            else -> "超时未响应（设备未回报执）：$cmd"
        }
        renderAckLine()
        // Updates the log row after the line is drawn, using the possibly upgraded state.
        markLog(cid, s)
    }

    private fun renderAckLine() {
        val v = ackLine ?: return
        if (ackStatus == "idle") { v.visibility = View.GONE; return }
        v.visibility = View.VISIBLE
        v.text = ackText
        v.setTextColor(
            getColor(
                when (ackStatus) {
                    "ok" -> R.color.online
                    "fail" -> R.color.err
                    else -> R.color.offline
                }
            )
        )
    }

    /**
     * Drops only the queued delayed poll; a request already in flight still calls back into
     * pollAck.
     */
    private fun clearAck() {
        ackRunnable?.let { ackHandler.removeCallbacks(it) }
        ackRunnable = null
    }

    /**
     * The command text is trimmed and required. Params are optional but must parse as a JSON
     * object, otherwise nothing is sent. A confirmation dialog comes before sending. Unlike panel
     * commands, any returned id starts an acknowledgement whatever the command is, and both fields
     * are cleared only on success.
     */
    private fun sendCustom() {
        val cmd = customCmd?.text?.toString()?.trim().orEmpty()
        if (cmd.isEmpty()) { Toast.makeText(this, "请填写指令", Toast.LENGTH_SHORT).show(); return }
        var params: org.json.JSONObject? = null
        val raw = customParams?.text?.toString()?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            try { params = org.json.JSONObject(raw) } catch (e: Exception) {
                Toast.makeText(this, "参数不是合法 JSON", Toast.LENGTH_SHORT).show(); return
            }
        }
        AlertDialog.Builder(this).setTitle("发送自定义指令")
            .setMessage("确定下发「$cmd」吗？")
            .setPositiveButton("发送") { _, _ ->
                DeviceApi.command(deviceId, cmd, params) { res ->
                    res.onSuccess { o ->
                        val cid = o?.optInt("command_id", 0) ?: 0
                        addLog(cmd, cid, if (cid > 0) "sent" else "failed")
                        if (cid > 0) beginAck(cid, cmd)
                        customCmd?.setText(""); customParams?.setText("")
                    }.onFailure {
                        Toast.makeText(this, it.message ?: "指令下发失败", Toast.LENGTH_SHORT).show()
                        addLog(cmd, 0, "failed")
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ===== 「一起控车」=====
    private fun inviteMeeting() {
        if (inviting) return
        inviting = true
        showNotice("准备控制室…")
        MeetingApi.mine { res ->
            res.onSuccess { rooms ->
                val existing = rooms.firstOrNull { it.deviceId == deviceId && it.status == "active" }
                if (existing != null) { inviting = false; gotoRoom(existing.id) }
                else {
                    val name = device?.name ?: "设备"
                    MeetingApi.create(deviceId, "一起控 $name", 4) { r ->
                        r.onSuccess { s -> inviting = false; s?.room?.let { gotoRoom(it.id) } }
                        r.onFailure { inviting = false; showNotice(it.message ?: "发起失败", true) }
                    }
                }
            }.onFailure { inviting = false; showNotice(it.message ?: "发起失败", true) }
        }
    }

    private fun gotoRoom(roomId: Int) {
        startActivity(Intent(this, MeetRoomActivity::class.java).putExtra(MeetRoomActivity.EXTRA_ROOM_ID, roomId))
    }

    override fun onStart() {
        super.onStart()
        // Matches onCreate's early exit: without an id no polling starts.
        if (deviceId == 0) return
        // 高频遥测 200ms：喂面板，同时喂轮速曲线（左/右）
        polling.startHigh(200) {
            // Requests one telemetry sample per tick and uses the last one. Besides feeding the
            // panel, it refreshes telLeft and telRight, which finishAck compares with its
            // snapshot.
            DeviceApi.telemetry(deviceId, 1) { res ->
                res.onSuccess { list ->
                    list.lastOrNull()?.let { t ->
                        panel?.onTelemetry(t)
                        // Missing keys fall back to "—", which parseWheel treats as no data.
                        telLeft = t.data.optString("left", "—")
                        telRight = t.data.optString("right", "—")
                        chart?.push(telLeft, telRight)
                        updateChartHint()
                    }
                }
            }
        }
        // 低频 5s：拉取指令与 a0 序列（结果不使用）
        polling.startLow(5000) {
            DeviceApi.commands(deviceId) { }
            DeviceApi.a0Series(deviceId, 30) { _ -> }
        }
    }

    /**
     * Stops both polling loops; the acknowledgement loop runs on ackHandler and is cancelled only
     * through clearAck.
     */
    override fun onStop() { super.onStop(); polling.stop() }
    /**
     * Releases the panel and cancels any queued acknowledgement poll before the activity goes
     * away.
     */
    override fun onDestroy() { panel?.release(); clearAck(); super.onDestroy() }
}
