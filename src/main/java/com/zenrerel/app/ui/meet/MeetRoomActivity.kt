/*
 * Runs one meeting room screen where several users share a single vehicle: they see who is
 * present, approve joins, take turns at control and chat. On start it loads a room snapshot and
 * the chat, then pollTask repeats both every 1500 ms until the screen stops. Each snapshot resets
 * the role flags (isHost, isOwner, iHold, canCtrl, isMgr, canAssign), and the waiting list, member
 * list, control bar, driving card, end button and wheel-speed chart are all rebuilt from those
 * flags. Driving sends commands straight to the bound device through DeviceApi. A held direction
 * is resent every 300 ms, and stopCar sends the stop. Chat is fetched through a cursor on the
 * newest message id, and images and voice clips are uploaded through ChatMedia before being posted
 * as messages.
 */
package com.zenrerel.app.ui.meet

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.MeetingApi
import com.zenrerel.app.data.remote.dto.MeetingMemberDto
import com.zenrerel.app.data.remote.dto.MeetingMsgDto
import com.zenrerel.app.data.remote.dto.MeetingSnapshotDto
import com.zenrerel.app.domain.AssembledCommand
import com.zenrerel.app.domain.ControlAssembler
import com.zenrerel.app.ui.widget.ChatMedia
import com.zenrerel.app.ui.widget.UiKit
import com.zenrerel.app.ui.widget.WheelSpeedChartView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 多人会议室房内页：成员 / 申请 / 入会 + 每成员独占遥控 + 聊天。
 * 控制直接走 DeviceApi 命令下发。
 */
class MeetRoomActivity : AppCompatActivity() {

    /**
     * POLL_MS is the snapshot and chat refresh interval. WATCHDOG_MS is passed with every move
     * command. RECORD_REQ is the request code that onRequestPermissionsResult matches for the
     * microphone prompt.
     */
    companion object {
        const val EXTRA_ROOM_ID = "room_id"
        private const val POLL_MS = 1500L
        private const val WATCHDOG_MS = 600L
        private const val RECORD_REQ = 101
    }

    /**
     * A single main-looper handler carries every timer: polling, the hold-to-drive repeat, the
     * recording clock and the delayed finish. It also posts decoded bitmaps back from worker
     * threads, so all view changes run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * 0 means the launching intent carried no room id. onCreate treats that as fatal and finishes.
     */
    private var roomId = 0
    /**
     * Stays empty until the first snapshot arrives, so copy, share and the watermark show no room
     * code before then.
     */
    private var roomCode = ""
    /**
     * The latest snapshot. sendCmd takes the device id from it, so no drive command goes out
     * before the first successful fetch.
     */
    private var snap: MeetingSnapshotDto? = null
    private var msgs: List<MeetingMsgDto> = emptyList()
    /**
     * Id of the newest message held. It is the cursor for incremental chat fetches and goes back
     * to 0 on a reset that returns nothing.
     */
    private var lastId = 0
    /**
     * controlState of the user's own member entry, or "idle" when the user is not in the member
     * list.
     */
    private var myState = "idle"
    /**
     * Seconds left on an emergency lock, taken from the snapshot. While it is above 0,
     * renderCtrlBar offers no apply button to non-owners.
     */
    private var lockLeft = 0
    private var isHost = false
    private var isOwner = false
    /**
     * True when the user holds control or owns the device. It gates the driving pad and decides
     * between the take-over button and the apply button.
     */
    private var canCtrl = false
    private var isMgr = false       // 主持人/联席/设备所有者，可管理成员
    private var canAssign = false   // 主持人或设备所有者可设联席
    private var waiting: List<MeetingMemberDto> = emptyList()
    private var requests: List<MeetingMemberDto> = emptyList()
    /**
     * Name shown in the watermark. It falls back to this default when the user is absent from the
     * snapshot.
     */
    private var myName = "成员"

    // 水印：成员名 + 时间 + 房号，斜着平铺在遥控区上
    private var wmGrid: android.widget.LinearLayout? = null

    /** 当前登录用户 id。 */
    private fun meId() = TokenStore.userId

    // 轮速曲线：随时间变化的左右轮速折线图（最近 2 分钟）
    private var chart: WheelSpeedChartView? = null
    /**
     * Placeholder shown under the chart until a numeric wheel speed arrives for the current
     * device.
     */
    private var chartHint: TextView? = null
    /**
     * Device whose telemetry the chart is showing. When the snapshot reports a different id, the
     * chart is cleared.
     */
    private var boundDeviceId = 0

    /**
     * True only when the snapshot's device status equals "online", ignoring case. A missing device
     * or a missing status counts as offline.
     */
    private var devOnline = false

    // 遥控：直接下发给会议室绑定的车
    private val dirs = mapOf("forward" to (0 to 1), "back" to (0 to -1), "left" to (-1 to 0), "right" to (1 to 0))
    /**
     * Whether the snapshot names this user as holder. applySnapshot compares the old and new
     * values to detect control being gained or lost.
     */
    private var iHold = false
    /**
     * Direction whose button is currently held, or null. stopCar sends a stop only while this is
     * set, so repeated stopCar calls send at most one stop.
     */
    private var curDir: String? = null
    /**
     * Self-reposting repeat started by startHold. Only stopCar or onDestroy cancels it.
     */
    private var holdRunnable: Runnable? = null
    /**
     * Speed levels indexed by spdIdx. The default index 1 gives 55, and the slow/medium/fast
     * segment row changes the index.
     */
    private val speeds = listOf(30, 55, 80)
    private var spdIdx = 1

    private lateinit var root: LinearLayout
    private lateinit var metaText: TextView      // 头部：在线人数 + 会议号（点会议号复制）
    private lateinit var waitingBox: LinearLayout // 待入会（管理者审批）
    private lateinit var memberTitle: TextView    // 成员（N）标题，随快照更新
    private lateinit var memberBox: LinearLayout
    private lateinit var ctrlBar: LinearLayout
    private lateinit var ctrlStatus: TextView
    private lateinit var wheelWrap: FrameLayout  // 遥控卡外层壳：水印浮层 + 真正内容 wheelCard
    private lateinit var wheelCard: LinearLayout // 真正的遥控内容容器（renderWheel 只清它）
    private var wheelHasData = false             // 是否拿到过轮速（没拿到才显占位提示）
    private lateinit var msgBox: LinearLayout
    private lateinit var msgScroll: ScrollView
    private lateinit var input: EditText
    private lateinit var endBtn: Button          // 主持人/设备所有者解散 / 成员离开

    /**
     * Reposts itself right after issuing both requests, without waiting for their responses.
     * Polling therefore runs until something calls removeCallbacks: onStop, a room that is no
     * longer active, or a successful close.
     */
    private val pollTask = object : Runnable {
        override fun run() { refreshSnapshot(); loadChat(false); handler.postDelayed(this, POLL_MS) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields 0, which the next line rejects.
        roomId = intent.getIntExtra(EXTRA_ROOM_ID, 0)
        // Returns before buildUi, so none of the lateinit views exist. onDestroy references none
        // of them, which lets this early finish go through.
        if (roomId == 0) { Toast.makeText(this, "缺少会议信息", Toast.LENGTH_SHORT).show(); finish(); return }
        buildUi()
    }

    /**
     * loadChat(true) replaces the message list with the first page from cursor 0. Later polls pass
     * lastId to fetch only newer messages.
     */
    override fun onStart() { super.onStart(); refreshSnapshot(); loadChat(true); handler.postDelayed(pollTask, POLL_MS) }
    /**
     * Leaving the screen stops polling, halts any held direction and stops playback. Control is
     * not released here; that only happens in onDestroy.
     */
    override fun onStop() { super.onStop(); handler.removeCallbacks(pollTask); stopCar(); stopAudio() }
    /**
     * Cancels every pending runnable and frees the recorder and player. It gives up control only
     * if this user still held it at the last snapshot, and it ignores the result of that release.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(pollTask); holdRunnable?.let { handler.removeCallbacks(it) }; recTimer?.let { handler.removeCallbacks(it) }; stopRecorder(); stopAudio(); if (iHold && roomId > 0) MeetingApi.controlRelease(roomId) {} }

    // ===== 布局 =====

    private fun buildUi() {
        val ctx = this
        // Vertical root. applySnapshot relies on its first child being the header row.
        root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 12), UiKit.dp(ctx, 12), UiKit.dp(ctx, 12))
        }

        // 标题行 + 返回
        root.addView(android.widget.LinearLayout(ctx).apply {
            // The child order here must stay back button, title, end button. applySnapshot casts
            // child index 1 of root's first child to TextView to set the room name.
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(Button(ctx).apply { text = "返回"; setOnClickListener { confirmLeave() } })
            addView(UiKit.text(ctx, "会议室", 18f, bold = true).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER_VERTICAL
            })
            // 主持人/设备所有者显示"解散"，成员显示"离开"；文案在快照拿到后按角色刷新
            endBtn = Button(ctx).apply { text = "离开"; setOnClickListener { confirmLeave() } }
            // The listener and label set here are replaced by refreshEndButton once a snapshot
            // shows the user's role.
            addView(endBtn)
        })

        // 头部：在线人数 + 会议号（点会议号一键复制，方便分享邀请朋友）
        metaText = UiKit.text(ctx, "", 12f, color = getColor(R.color.sub)).apply {
            // Weight 1 lets the text take the row's remaining width, leaving the invite button at
            // its natural size.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnClickListener { copyRoomCode() }
        }
        root.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(UiKit.dp(ctx, 4), UiKit.dp(ctx, 2), UiKit.dp(ctx, 4), UiKit.dp(ctx, 6))
            addView(metaText)
            // Shares the room code through the system share sheet. Before the first snapshot, the
            // text has no code.
            addView(Button(ctx).apply { text = "邀请"; setOnClickListener { shareInvite() } })
        })

        // 待入会（仅管理者，有人申请入会时显示）
        waitingBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Stays empty unless renderWaiting finds the user is a manager and someone is waiting.
        root.addView(waitingBox)

        // 成员
        memberTitle = UiKit.text(ctx, "成员", 14f, bold = true)
        root.addView(memberTitle)
        memberBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(memberBox)

        // 控制状态条 + 动作
        ctrlBar = android.widget.LinearLayout(ctx).apply {
            // renderCtrlBar empties this row on every snapshot and adds ctrlStatus back, followed
            // by at most one action button.
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10))
        }
        ctrlStatus = UiKit.text(ctx, "", 13f)
        ctrlBar.addView(ctrlStatus)
        root.addView(ctrlBar)

        // 遥控卡（水印叠在 wheelWrap 里，每次 renderWheel 重设）
        // wheelCard 是真正的内容容器；wheelWrap 外层壳就是普通 FrameLayout，水印只作为 wheelWrap 的一个 child 盖在上面不可点。
        val wheel = UiKit.sectionCard(ctx, "车辆控制")
        // FrameLayout draws its children in the order added, so the watermark added after
        // wheelCard lies on top. renderWheel clears only wheelCard, which keeps the overlay in
        // place.
        wheelWrap = FrameLayout(ctx).apply {
            wheelCard = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            addView(wheelCard)
            addView(buildWatermark())
        }
        wheel.addView(wheelWrap)
        root.addView(wheel)

        // 轮速曲线（复用单车 WheelSpeedChartView；轮速来自遥测 left/right）
        val chartCard = UiKit.sectionCard(ctx, "轮速曲线 · 最近 2 分钟")
        val legend = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(UiKit.text(ctx, "● 左轮", 12f, color = getColor(R.color.primary)).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(UiKit.text(ctx, "● 右轮", 12f, color = getColor(R.color.ico_blue)))
        }
        chartCard.addView(legend)
        // Fixed 120 dp height. syncChart pushes values into it and resets it when the bound device
        // changes.
        chart = WheelSpeedChartView(ctx).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(ctx, 120)).apply {
                topMargin = UiKit.dp(ctx, 8)
            }
        }
        chartCard.addView(chart)
        // Visible by default. syncChart hides it once any numeric wheel speed is seen for the
        // current device.
        chartHint = UiKit.text(ctx, "该设备不上报轮速", 12f, color = getColor(R.color.offline))
        chartHint?.layoutParams = android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = UiKit.dp(ctx, 6) }
        chartCard.addView(chartHint)
        root.addView(chartCard)

        // 聊天
        msgBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Fixed 220 dp height so the message list scrolls inside the page. renderMsgs scrolls it
        // to the bottom after each rebuild.
        msgScroll = ScrollView(ctx).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(ctx, 220))
            addView(msgBox)
        }
        root.addView(msgScroll)
        root.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            // Built inside the row's apply block but added after the emoji and image buttons. The
            // row reads emoji, image, input, voice, send.
            input = EditText(ctx).apply {
                hint = "输入消息…"
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            addView(Button(ctx).apply { text = "😀"; setOnClickListener { showEmojiPanel() } })
            addView(Button(ctx).apply { text = "图"; setOnClickListener { pickImageSource() } })
            addView(input)
            // The touch listener returns onVoiceTouch's result. A false on ACTION_DOWN means the
            // button receives no later events of that gesture.
            addView(Button(ctx).apply { text = "按住说话"; setOnTouchListener { _, ev -> onVoiceTouch(ev) } })
            addView(Button(ctx).apply { text = "发送"; setOnClickListener { sendText() } })
        })
        setContentView(ScrollView(ctx).apply { addView(root) })
    }

    // ===== 快照 / 渲染 =====

    /**
     * 水印浮层：成员名 · 时间 · 房号斜着平铺，半透明、不可点，叠在遥控内容 wheelCard 上方。
     */
    private fun buildWatermark(): FrameLayout {
        val ctx = this
        // Neither the overlay nor its text views are clickable or focusable, so taps fall through to
        // the driving controls underneath.
        val overlay = FrameLayout(ctx).apply {
            isClickable = false; isFocusable = false
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Stored in a field so refreshWatermark can refill the same grid. The -14 degree rotation
        // turns the whole block of text.
        wmGrid = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            rotation = -14f  // 斜着平铺
            isClickable = false; isFocusable = false
            setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 12), UiKit.dp(ctx, 12), UiKit.dp(ctx, 12))
        }
        overlay.addView(wmGrid)
        // At build time myName is still the default and roomCode is empty. renderWheel fills the
        // real values after each snapshot.
        refreshWatermark()
        return overlay
    }

    /** 刷新平铺文字：成员名 + 本地时间 + 会议号，4 行 × 2 列铺满遥控区，重渲即最新时间。 */
    private fun refreshWatermark() {
        // Returns quietly if buildWatermark has not run yet.
        val gridV = wmGrid ?: return
        gridV.removeAllViews()
        // Minute resolution in the device locale. renderWheel calls this on every snapshot, so the
        // stamp is at most about one poll interval stale.
        val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date())
        val line = "$myName · $stamp · $roomCode"
        // 4 rows of 2 copies gives 8 identical lines at 10 % opacity.
        repeat(4) {
            gridV.addView(android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                repeat(2) {
                    addView(TextView(this@MeetRoomActivity).apply {
                        text = line
                        textSize = 10f
                        alpha = 0.10f
                        setTextColor(getColor(R.color.txt))
                        setPadding(
                            UiKit.dp(this@MeetRoomActivity, 16),
                            UiKit.dp(this@MeetRoomActivity, 10),
                            UiKit.dp(this@MeetRoomActivity, 16),
                            UiKit.dp(this@MeetRoomActivity, 10),
                        )
                        isClickable = false; isFocusable = false
                    })
                }
            })
        }
    }

    private fun refreshSnapshot() {
        // On failure nothing is shown and nothing changes; the next poll simply tries again.
        MeetingApi.info(roomId) { r ->
            r.onSuccess { s ->
                snap = s
                // 房间被解散/关闭：结束本页
                if (s.room.status != "active") {
                    // Any room status other than "active" stops polling and skips applySnapshot,
                    // so the page keeps its last state behind the dialog. Both the button and
                    // cancelling the dialog finish the screen.
                    handler.removeCallbacks(pollTask)
                    AlertDialog.Builder(this)
                        .setTitle("控制室已结束")
                        .setMessage("主持人已解散控制室，页面即将关闭")
                        .setPositiveButton("返回") { _, _ -> finish() }
                        .setOnCancelListener { finish() }
                        .show()
                    return@onSuccess
                }
                applySnapshot(s)
            }
        }
    }

    private fun applySnapshot(s: MeetingSnapshotDto) {
        // Looks up the current user's own member entry. When the user is absent, the fields below
        // fall back to idle, "成员" and no role.
        val me = s.members.find { it.userId == meId() }
        // Read before iHold is overwritten, so the toasts at the end can tell whether control was
        // just gained or just lost.
        val wasHolder = iHold
        isHost = s.room.hostId == meId()
        isOwner = s.device?.ownerId == meId()
        iHold = s.holder?.userId == meId()
        canCtrl = iHold || isOwner
        // String?.equals returns false for a null receiver compared with "online", so a room
        // without a device or status counts as offline.
        devOnline = s.device?.status.equals("online", ignoreCase = true)
        myState = me?.controlState ?: "idle"
        myName = me?.displayName() ?: "成员"
        lockLeft = s.lockLeft
        waiting = s.waiting
        requests = s.requests
        // 主持人/设备所有者可管理成员；联席是 role=cohost
        val role = me?.role ?: ""
        // Manager rights come either from identity (host id or device owner) or from the member
        // row's role. A member with role "cohost" can manage but cannot assign co-hosts.
        isMgr = isHost || isOwner || role == "host" || role == "cohost"
        // 主持人或设备所有者可设联席
        canAssign = isHost || isOwner

        // 头部：标题 + 在线人数 + 会议号（点会议号复制）
        val header = root.getChildAt(0) as LinearLayout
        (header.getChildAt(1) as TextView).text = s.room.name ?: "会议室"
        // Set before metaText and the watermark are rebuilt, so both show the current code.
        roomCode = s.room.roomCode
        metaText.text = "会议号 $roomCode · ${s.members.size} 人在线 · 点按复制"

        // Every render below reads the flags set above, so those assignments must stay ahead of
        // these calls.
        renderWaiting()
        renderMembers(s.members, s.holder)
        renderCtrlBar()
        renderWheel()
        refreshEndButton()
        // Issues one telemetry request per snapshot, so the chart gains at most one point per
        // poll.
        syncChart(s)

        // Fires only on the snapshot where control arrives. Owners and granted members get
        // different wording.
        if (iHold && !wasHolder) Toast.makeText(this, if (isOwner) "你已接管控制" else "控制权已交给你", Toast.LENGTH_SHORT).show()
        // When control is lost, any held direction is stopped first. stopCar sends a stop only if
        // a direction was active.
        if (!iHold && wasHolder) { stopCar(); Toast.makeText(this, "控制权已交出", Toast.LENGTH_SHORT).show() }
    }

    private fun renderMembers(members: List<MeetingMemberDto>, holder: MeetingMemberDto?) {
        // Rebuilt in full on each snapshot. No view state survives between polls.
        memberBox.removeAllViews()
        memberTitle.text = "成员（${members.size}）"
        members.forEach { m ->
            val ctx = this
            val card = UiKit.roundedCard(ctx, 12, 6)
            // Every card is tappable. onMemberTap decides what the tap allows based on who taps
            // and whom.
            card.setOnClickListener { onMemberTap(m) }   // 管理者点成员进管理
            card.addView(android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                addView(UiKit.avatar(ctx, m.displayName(), 44, m.avatar))
                addView(android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    val roleTag = when (m.role) { "host" -> "（主持人）"; "cohost" -> "（联席）"; else -> "" }
                    addView(UiKit.text(ctx, "${m.displayName()}$roleTag", 15f, bold = true))
                    // First match wins: holding, then requesting (with a queue position only when
                    // it is above 0), then the user's own row, then standby. Your own row says "我"
                    // only when you are neither holding nor queued.
                    val sub = when {
                        m.controlState == "holding" -> "控制中"
                        m.controlState == "requesting" -> if (m.queuePos > 0) "排队第 ${m.queuePos} 位" else "申请控制中"
                        m.userId == meId() -> "我"
                        else -> "待命"
                    }
                    addView(UiKit.text(ctx, sub, 12f, color = getColor(R.color.sub)))
                })
                // At most one of the holder, queue or co-host pills is shown. The muted pill is
                // added independently.
                if (m.controlState == "holding") addView(UiKit.pill(ctx, true, "持控"))
                else if (m.controlState == "requesting") addView(UiKit.pill(ctx, false, "排队"))
                else if (m.role == "cohost") addView(UiKit.pill(ctx, false, "联席"))
                if (m.muted) addView(UiKit.pill(ctx, false, "禁言"))
            })
            memberBox.addView(card)
        }
    }

    // 待入会：仅管理者侧渲染，列出待审成员，逐个放行/拒绝。
    private fun renderWaiting() {
        // Cleared first so the card disappears once the queue empties or the user stops being a
        // manager.
        waitingBox.removeAllViews()
        if (!isMgr || waiting.isEmpty()) return
        val ctx = this
        // One card for the whole queue, with a reject and an approve button per person.
        val card = UiKit.sectionCard(ctx, "待入会 · ${waiting.size} 人")
        waiting.forEach { w ->
            card.addView(android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6))
                addView(UiKit.avatar(ctx, w.displayName(), 44, w.avatar))
                addView(UiKit.text(ctx, w.displayName(), 15f, bold = true).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                // Both buttons are fixed at 84 by 36 dp, so long names shrink the weighted name
                // label rather than the buttons.
                addView(UiKit.actionButton(ctx, "拒绝", primary = false) { decideWaiting(w, false) }.apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(UiKit.dp(ctx, 84), UiKit.dp(ctx, 36))
                    setPadding(0, 0, 0, 0)
                })
                addView(UiKit.actionButton(ctx, "放行", primary = true) { decideWaiting(w, true) }.apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(UiKit.dp(ctx, 84), UiKit.dp(ctx, 36))
                })
            })
        }
        waitingBox.addView(card)
    }

    private fun decideWaiting(m: MeetingMemberDto, approve: Boolean) {
        // On success it refreshes at once instead of waiting for the next poll. On failure it
        // shows the server message or a generic one.
        MeetingApi.waitingDecide(roomId, m.userId, approve) { r ->
            r.onSuccess { Toast.makeText(this, (if (approve) "已放行 " else "已拒绝 ") + m.displayName(), Toast.LENGTH_SHORT).show(); refreshSnapshot() }
            r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun renderCtrlBar() {
        // Removes ctrlStatus as well and adds it back, so the status label always stays first in
        // the row.
        ctrlBar.removeAllViews()
        val me = snap?.members?.find { it.userId == meId() }
        val q = me?.queuePos ?: 0
        // First match wins. An owner who is also requesting sees the owner text. The lock
        // countdown appears only for someone who neither holds, owns nor is requesting.
        val status = when {
            iHold -> "你正在控制车辆"
            isOwner -> "设备所有者，可随时接管"
            myState == "requesting" -> if (q > 0) "已申请，排队第 $q 位，等待批准…" else "已申请，等待主持人批准…"
            lockLeft > 0 -> "主持已急停，${lockLeft} 秒后可申请"
            // holderOrNull is read twice within the same branch. Both reads hit the same snap, so
            // the !! follows the non-null check.
            holderOrNull() != null -> "当前由 ${holderOrNull()!!.displayName()} 控制"
            else -> "暂无持控人"
        }
        ctrlStatus.text = status
        ctrlBar.addView(ctrlStatus)
        // The holder gets release. An owner without control gets take-over, which uses the same
        // controlRequest call as applying. Others get apply only when not already requesting and
        // not locked; everyone else gets no button.
        val btn: Button? = if (iHold) UiKit.actionButton(this, "释放控制", false) { confirmRelease() }
        else if (canCtrl) UiKit.actionButton(this, "接管控制", true) { requestCtrl() }
        else if (myState != "requesting" && lockLeft == 0) UiKit.actionButton(this, "申请控制", true) { requestCtrl() }
        else null
        btn?.let { ctrlBar.addView(it) }
    }

    /**
     * Holder from the latest snapshot. It is null before the first fetch or when nobody holds
     * control.
     */
    private fun holderOrNull(): MeetingMemberDto? = snap?.holder

    // ===== 管理者管理成员（点成员卡） =====

    private fun onMemberTap(m: MeetingMemberDto) {
        // 点自己：可释放控制
        if (m.userId == meId()) { if (iHold) confirmRelease(); return }
        // Non-managers get only a toast. The server call is never attempted.
        if (!isMgr) { Toast.makeText(this, "只有主持人或联席主持可管理成员", Toast.LENGTH_SHORT).show(); return }
        // The host's own card is read-only even for co-hosts and device owners.
        if (m.role == "host") {
            AlertDialog.Builder(this)
                .setTitle(m.displayName()).setMessage("主持人本人，仅可查看。")
                .setPositiveButton("关闭", null).show()
            return
        }
        // 操作项：(文案, key)。随成员状态/角色动态组装。
        val ops = mutableListOf<Pair<String, String>>()
        // Deny appears only for members who currently have a pending control request.
        if (m.controlState == "requesting") ops += "驳回申请" to "deny"
        // Grant is offered for every non-host member, whatever their state.
        ops += "把控制权交给 TA" to "grant"
        // The co-host toggle appears only to the host or the device owner. Its label flips with
        // the member's current role.
        if (canAssign) ops += (if (m.role == "cohost") "取消联席主持" else "设为联席主持") to "cohost"
        ops += (if (m.muted) "解除禁言" else "禁言 TA") to "mute"
        ops += "移出会议室" to "kick"
        // m is the member as shown when the card was tapped. The mute toast reads m.muted from
        // that moment, so after muting it reports "已禁言". Deny and grant do not refresh; their
        // effect shows on the next poll.
        AlertDialog.Builder(this)
            .setTitle(m.displayName())
            .setItems(ops.map { it.first }.toTypedArray()) { _, which ->
                when (ops[which].second) {
                    "deny" -> MeetingApi.controlDeny(roomId, m.userId) { r ->
                        r.onSuccess { Toast.makeText(this, "已驳回 ${m.displayName()} 的申请", Toast.LENGTH_SHORT).show() }
                        r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
                    }
                    "cohost" -> {
                        // Toggles: a current co-host is demoted, anyone else is promoted.
                        val setOn = m.role != "cohost"
                        MeetingApi.setCohost(roomId, m.userId, setOn) { r ->
                            r.onSuccess { Toast.makeText(this, if (setOn) "已设为联席主持" else "已取消联席", Toast.LENGTH_SHORT).show(); refreshSnapshot() }
                            r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
                        }
                    }
                    "grant" -> MeetingApi.controlGrant(roomId, m.userId) { r ->
                        r.onSuccess { Toast.makeText(this, "已交给 ${m.displayName()}", Toast.LENGTH_SHORT).show() }
                        r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
                    }
                    "mute" -> MeetingApi.mute(roomId, m.userId, !m.muted) { r ->
                        r.onSuccess { Toast.makeText(this, if (m.muted) "已解除禁言" else "已禁言", Toast.LENGTH_SHORT).show(); refreshSnapshot() }
                        // Same error handling as the other actions: the server's message if
                        // present, otherwise a generic one.
                        r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
                    }
                    "kick" -> AlertDialog.Builder(this)
                        .setTitle("移出成员").setMessage("把 ${m.displayName()} 移出会议室？")
                        .setPositiveButton("移出") { _, _ -> kickMember(m) }
                        .setNegativeButton("取消", null).show()
                }
            }.show()
    }

    /**
     * Reached only after the confirmation dialog. The member list refreshes at once on success.
     */
    private fun kickMember(m: MeetingMemberDto) {
        MeetingApi.kick(roomId, m.userId) { r ->
            r.onSuccess { refreshSnapshot() }
            r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Serves both a member asking for control and an owner taking over. Both are the same request,
     * followed by an immediate refresh.
     */
    private fun requestCtrl() {
        MeetingApi.controlRequest(roomId) { r ->
            r.onSuccess { Toast.makeText(this, "已提交申请", Toast.LENGTH_SHORT).show(); refreshSnapshot() }
            r.onFailure { Toast.makeText(this, it.message ?: "申请失败", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Offered only inside the driving card's manager row. The 30-second lock appears both in the
     * message and as the API argument, so the two must change together.
     */
    private fun doEmergency() {
        AlertDialog.Builder(this)
            .setTitle("一键急停")
            .setMessage("立即下发停车指令、收回控制权，并锁定 30 秒禁止再申请。确定吗？")
            .setPositiveButton("急停") { _, _ ->
                MeetingApi.emergencyStop(roomId, 30) { r ->
                    r.onSuccess { stopCar(); Toast.makeText(this, "已急停，锁定 30 秒", Toast.LENGTH_SHORT).show(); refreshSnapshot() }
                    r.onFailure { Toast.makeText(this, it.message ?: "急停失败", Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The car is stopped before the release request, so the final stop goes out while this user is
     * still holder.
     */
    private fun confirmRelease() {
        AlertDialog.Builder(this)
            .setTitle("释放控制权").setMessage("释放后其他人可以申请控制，确定吗？")
            .setPositiveButton("释放") { _, _ ->
                stopCar()
                MeetingApi.controlRelease(roomId) { r ->
                    r.onSuccess { refreshSnapshot() }
                    r.onFailure { Toast.makeText(this, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ===== 离开 / 解散 / 邀请 =====

    /** 主持人/设备所有者显示"解散"（危险，关闭控制室），成员显示"离开"（仅自己退出）。 */
    private fun refreshEndButton() {
        // Runs on every snapshot and replaces the click listener each time, so the button tracks
        // role changes.
        if (isHost || isOwner) {
            endBtn.text = "解散"
            endBtn.setTextColor(getColor(R.color.err))
            endBtn.setOnClickListener { confirmClose() }
        } else {
            endBtn.text = "离开"
            endBtn.setTextColor(getColor(R.color.txt))
            endBtn.setOnClickListener { confirmLeave() }
        }
    }

    /** 复制会议号到剪贴板，方便分享给朋友。 */
    private fun copyRoomCode() {
        // Returns with a toast until a snapshot has supplied the code.
        if (roomCode.isBlank()) { Toast.makeText(this, "暂无会议号", Toast.LENGTH_SHORT).show(); return }
        val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("room_code", roomCode))
        Toast.makeText(this, "会议号 $roomCode 已复制", Toast.LENGTH_SHORT).show()
    }

    /** 通过系统分享邀请好友加入：带出会议号。 */
    private fun shareInvite() {
        // Includes the room code only when it is known, so an invite sent before the first
        // snapshot is generic.
        val text = if (roomCode.isNotBlank())
            "来 ZENREREL 一起控车！控制室号 $roomCode，加入我所在的控制室。"
        else "来 ZENREREL 一起控车！"
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, text)
        }
        startActivity(android.content.Intent.createChooser(intent, "邀请好友加入控制室"))
    }

    /**
     * After confirming, it stops the car and calls leave, then finishes in the callback whatever
     * the result.
     */
    private fun confirmLeave() {
        AlertDialog.Builder(this)
            .setTitle("离开控制室").setMessage("确定离开这间控制室吗？")
            .setPositiveButton("离开") { _, _ -> stopCar(); MeetingApi.leave(roomId) { finish() } }
            .setNegativeButton("取消", null).show()
    }

    /** 解散控制室：成功后停止刷新并结束本页。 */
    private fun confirmClose() {
        // The positive button is created without a listener. The real handler is attached in
        // onShowListener, because buttons exist only once the dialog is shown; that is also where
        // its colour is set.
        val dlg = AlertDialog.Builder(this)
            .setTitle("解散控制室").setMessage("解散后所有成员会被移出，控制室号作废，之后不能再加入。确定解散吗？")
            .setPositiveButton("解散", null)
            .setNegativeButton("取消", null).create()
        // Runs when the dialog is shown, at which point getButton can return the positive button.
        dlg.setOnShowListener {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.err))
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Stops any held direction before the room is closed.
                stopCar()
                MeetingApi.close(roomId) { r ->
                    r.onSuccess {
                        handler.removeCallbacks(pollTask)      // 房间已结束，停止轮询
                        Toast.makeText(this, "控制室已解散", Toast.LENGTH_SHORT).show()
                        handler.postDelayed({ finish() }, 500) // 稍后结束本页
                    }
                    r.onFailure { Toast.makeText(this, it.message ?: "解散失败", Toast.LENGTH_SHORT).show() }
                }
                // Dismisses right after sending the close request, without waiting for the result.
                // A failure shows up only as a toast.
                dlg.dismiss()
            }
        }
        dlg.show()
    }

    // ===== 聊天 =====

    private fun loadChat(reset: Boolean) {
        // A reset passes cursor 0 to reload from the start. Otherwise lastId is passed so only
        // newer messages come back.
        MeetingApi.messages(roomId, if (reset) 0 else lastId) { r ->
            r.onSuccess { list ->
                if (list.isEmpty()) { if (reset) { msgs = emptyList(); lastId = 0; renderMsgs() }; return@onSuccess }
                // Merges, keeps the first copy of each id, then trims to the newest 200. Example:
                // 190 held plus 20 new gives 210, so the oldest 10 are dropped.
                msgs = if (reset) list else (msgs + list).distinctBy { it.id }.takeLast(200)
                // The cursor becomes the id of whatever element ends the merged list, so it relies
                // on messages arriving in ascending id order.
                lastId = msgs.last().id
                renderMsgs()
            }
        }
    }

    private fun renderMsgs() {
        // Rebuilds every bubble on each fetch that returns data.
        msgBox.removeAllViews()
        val uid = meId()
        for (m in msgs) { if (m.kind == "system") addSystem(m) else addBubble(m, uid) }
        // Posted so the scroll runs after the new rows have been laid out. Scrolling immediately
        // would stop short of the last message.
        msgScroll.post { msgScroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun addSystem(m: MeetingMsgDto) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, UiKit.dp(this@MeetRoomActivity, 6), 0, UiKit.dp(this@MeetRoomActivity, 6)) }
        // System messages are centered, carry no avatar or name, and show only their body.
        row.addView(UiKit.text(this, m.body, 12f, color = getColor(R.color.offline)))
        msgBox.addView(row)
    }

    /** 聊天气泡：支持 text / emoji / image / voice / invite，左右布局按是否自己。 */
    private fun addBubble(m: MeetingMsgDto, uid: Int) {
        val ctx = this
        // Compares the sender with the id captured once in renderMsgs, so all bubbles in one
        // rebuild are judged against the same user.
        val isMine = m.userId == uid
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isMine) Gravity.END else Gravity.START
            setPadding(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6))
        }
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Any type other than image, voice or invite falls through to the plain-text bubble.
        when (m.type) {
            "image" -> {
                val iv = ImageView(ctx).apply {
                    val s = UiKit.dp(ctx, 180)
                    layoutParams = android.widget.LinearLayout.LayoutParams(s, s)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(getColor(R.color.bubble_other))
                }
                // When the attachment cannot be made absolute, the placeholder square stays blank
                // and taps do nothing.
                val url = ChatMedia.absolute(m.attachUrl)
                if (url != null) loadImage(iv, url)
                iv.setOnClickListener { if (url != null) previewImage(url) }
                content.addView(iv)
            }
            "voice" -> {
                // Duration comes from meta and defaults to 0. A 0 duration drops the seconds from
                // the label.
                val dur = m.meta?.optInt("duration", 0) ?: 0
                val tv = voiceBubble("🎤 语音" + if (dur > 0) " ${dur}″" else "", isMine) { playVoice(m.id, m.attachUrl) }
                content.addView(tv)
            }
            "invite" -> {
                val deviceName = ChatMedia.metaString(m.meta, "device_name")
                val code = ChatMedia.metaString(m.meta, "room_code")
                // Falls back to a default device name when meta lacks one. The room code may be
                // null, in which case the card cannot be tapped through.
                content.addView(inviteCard(deviceName ?: "小车", code, m.body))
            }
            else -> { // text / emoji
                content.addView(TextView(ctx).apply {
                    text = m.body; textSize = 15f
                    setTextColor(if (isMine) Color.WHITE else Color.BLACK)
                    setBackgroundColor(getColor(if (isMine) R.color.bubble_mine else R.color.bubble_other))
                    setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 8), UiKit.dp(ctx, 12), UiKit.dp(ctx, 8))
                    maxWidth = UiKit.dp(ctx, 260)
                })
            }
        }
        // The sender's name is inserted at index 0, above the content, and only for other people's
        // messages.
        if (!isMine) content.addView(TextView(ctx).apply { text = m.displayName; textSize = 11f; setTextColor(getColor(R.color.sub)) }, 0)
        val avatar = UiKit.avatar(ctx, m.displayName, 28, m.avatar).apply { layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = UiKit.dp(ctx, 4) } }
        // Own messages are laid out content, spacer, avatar, and right-aligned by the END gravity
        // above. Others' messages are mirrored.
        if (isMine) {
            row.addView(content)
            row.addView(View(ctx).apply { layoutParams = android.widget.LinearLayout.LayoutParams(UiKit.dp(ctx, 8), ViewGroup.LayoutParams.WRAP_CONTENT) })
            row.addView(avatar)
        } else {
            row.addView(avatar)
            row.addView(View(ctx).apply { layoutParams = android.widget.LinearLayout.LayoutParams(UiKit.dp(ctx, 8), ViewGroup.LayoutParams.WRAP_CONTENT) })
            row.addView(content)
        }
        msgBox.addView(row)
    }

    // 语音气泡：点击触发播放/停止
    private fun voiceBubble(label: String, mine: Boolean, onClick: () -> Unit): TextView =
        TextView(this).apply {
            // Text and background colours follow the same mine/other scheme as text bubbles.
            text = label; textSize = 15f
            setTextColor(if (mine) Color.WHITE else Color.BLACK)
            setBackgroundColor(getColor(if (mine) R.color.bubble_mine else R.color.bubble_other))
            setPadding(UiKit.dp(this@MeetRoomActivity, 12), UiKit.dp(this@MeetRoomActivity, 8), UiKit.dp(this@MeetRoomActivity, 12), UiKit.dp(this@MeetRoomActivity, 8))
            setOnClickListener { onClick() }
        }

    // 设备邀请卡：带会议号时点击打开会议列表并关闭本页
    private fun inviteCard(deviceName: String, roomCode: String?, body: String): android.widget.LinearLayout =
        android.widget.LinearLayout(this).apply {
            // Rounded mint card. The code line appears only when a room code is present.
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(UiKit.dp(this@MeetRoomActivity, 12), UiKit.dp(this@MeetRoomActivity, 10), UiKit.dp(this@MeetRoomActivity, 12), UiKit.dp(this@MeetRoomActivity, 10))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = UiKit.dp(this@MeetRoomActivity, 12).toFloat()
                setColor(getColor(R.color.mint_bg))
            }
            addView(UiKit.text(this@MeetRoomActivity, "🚗 邀请一起控车", 14f, color = getColor(R.color.primary_dark), bold = true))
            addView(UiKit.text(this@MeetRoomActivity, deviceName, 13f, color = getColor(R.color.txt)))
            if (!roomCode.isNullOrBlank()) addView(UiKit.text(this@MeetRoomActivity, "会议号 $roomCode", 12f, color = getColor(R.color.sub)))
            // With a room code, a tap opens the meeting list screen, not the invited room itself,
            // and closes this room.
            setOnClickListener {
                if (!roomCode.isNullOrBlank()) {
                    startActivity(android.content.Intent(this@MeetRoomActivity, MeetListActivity::class.java))
                    finish()
                }
            }
        }

    private fun sendText() {
        // Blank input is ignored. Sending is also refused while an image or voice upload is in
        // flight.
        val t = input.text.toString().trim()
        if (t.isEmpty() || uploading) return
        MeetingApi.send(roomId, "text", t, null, null) {
            // The input is cleared only on success, so a failed send keeps the text for another
            // try.
            it.onSuccess { input.setText(""); loadChat(false) }
            it.onFailure { Toast.makeText(this, it.message ?: "发送失败", Toast.LENGTH_SHORT).show() }
        }
    }

    // ----- 表情面板：点内置 emoji 追加到输入框 -----
    private fun showEmojiPanel() {
        val ctx = this
        val grid = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        // Splits the emoji list into rows of 8. The last row holds whatever remains.
        ChatMedia.EMOJIS.chunked(8).forEach { row ->
            grid.addView(android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                row.forEach { e ->
                    addView(Button(ctx).apply {
                        text = e
                        // Appends to the input and leaves the dialog open, so several emoji can be
                        // added before closing.
                        setOnClickListener { input.append(e) }
                    })
                }
            })
        }
        AlertDialog.Builder(ctx).setTitle("表情").setView(grid)
            .setNegativeButton("关闭", null).show()
    }

    // ----- 图片：从相册选 / 拍照 -----
    private var uploading = false
    /**
     * Remembers the file passed to the camera so the result callback knows what to upload.
     */
    private var photoUri: android.net.Uri? = null
    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) uploadImage(uri) }
    /**
     * TakePicture reports only success or failure. The image itself is read back from photoUri.
     */
    private val takePictureLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.TakePicture()
    ) { ok -> if (ok) photoUri?.let { uploadImage(it) } }

    private fun pickImageSource() {
        AlertDialog.Builder(this)
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    // The GetContent picker is limited to image MIME types.
                    0 -> pickImageLauncher.launch("image/*")
                    1 -> {
                        val uri = createPhotoUri()
                        // Leaves the item handler without launching the camera when no
                        // FileProvider uri can be made.
                        if (uri == null) { Toast.makeText(this, "无法创建拍照文件", Toast.LENGTH_SHORT).show(); return@setItems }
                        // Set before launching, since the camera result callback reads it.
                        photoUri = uri
                        takePictureLauncher.launch(uri)
                    }
                }
            }.show()
    }

    /** 用 FileProvider 给拍照写一个临时 jpg，返回 content:// uri。 */
    private fun createPhotoUri(): android.net.Uri? = try {
        // A uniquely named file in cacheDir. The camera writes into it through the content uri.
        val f = java.io.File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // provider matches, which the catch turns into null.
        androidx.core.content.FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
    } catch (e: Exception) { null }

    private fun uploadImage(uri: android.net.Uri) {
        // Set before reading, so voice and text sends are blocked while this runs. Every exit path
        // below resets it.
        uploading = true
        val bytes = try {
            // openInputStream can return null, in which case bytes is null and the next line exits
            // quietly.
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) { uploading = false; Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show(); return }
        if (bytes == null) { uploading = false; return }
        try {
            // Falls back to image/jpeg when the resolver has no type. The file name always ends in
            // .jpg whatever the real type.
            val mime = contentResolver.getType(uri) ?: "image/jpeg"
            val name = "img_${System.currentTimeMillis()}.jpg"
            // Uploads first, then posts an image message carrying the returned url. A null url
            // ends the flow without a message.
            ChatMedia.upload(bytes, name, mime, "image") { r ->
                r.onSuccess { url ->
                    if (url != null) MeetingApi.send(roomId, "image", null, url, null) {
                        it.onSuccess { loadChat(false) }
                        it.onFailure { Toast.makeText(this, "图片发送失败", Toast.LENGTH_SHORT).show() }
                    }
                }.onFailure { Toast.makeText(this, it.message ?: "图片上传失败", Toast.LENGTH_SHORT).show() }
                // Cleared once the upload answers, before the follow-up send returns, so another
                // send may start while the image message is still in flight.
                uploading = false
            }
        } catch (e: Exception) { uploading = false; Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show() }
    }

    private fun previewImage(url: String) {
        val ctx = this
        // FIT_CENTER shows the whole picture in the preview, unlike the cropped square in the
        // bubble.
        val iv = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The dialog opens right away and the bitmap appears whenever the background load
        // finishes.
        loadImage(iv, url)
        AlertDialog.Builder(ctx).setView(iv).setPositiveButton("关闭", null).show()
    }

    private fun loadImage(iv: ImageView, url: String) {
        // Each call starts its own thread and downloads afresh; nothing is cached. Loading the
        // same image twice fetches it twice.
        Thread {
            val bmp = try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    // 8-second connect and read timeouts. Any failure, including a stream that
                    // does not decode, leaves bmp null.
                    connectTimeout = 8000; readTimeout = 8000
                    inputStream.use { BitmapFactory.decodeStream(it) }
                }
            } catch (e: Exception) { null }
            // Posted to the main thread. A null bitmap leaves the view as it was.
            handler.post { if (bmp != null) iv.setImageBitmap(bmp) }
        }.start()
    }

    // ----- 语音：按住录制，松开发送（m4a 上传） -----
    private var recording = false
    /**
     * Recording file in cacheDir. stopRecording sends it or deletes it, depending on its size.
     */
    private var recFile: java.io.File? = null
    private var recRecorder: android.media.MediaRecorder? = null
    /**
     * Whole seconds counted by recTimer since recording began.
     */
    private var recSec = 0
    private var recTimer: Runnable? = null

    private fun onVoiceTouch(ev: android.view.MotionEvent): Boolean {
        // Returns false while an upload is in flight, so the gesture is not consumed and no
        // recording starts.
        if (uploading) return false
        when (ev.action) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // Without microphone permission it only asks for it and returns false. The user
                // has to press again after granting.
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), RECORD_REQ)
                    return false
                }
                startRecording()
            }
            // Release and cancel both end the recording. A touch that slides off the button still
            // delivers one of them because the DOWN was consumed.
            android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> stopRecording()
        }
        // Consuming the gesture keeps the UP or CANCEL coming to this button.
        return true
    }

    private fun startRecording() {
        // Each press gets a new timestamped file.
        recFile = java.io.File(cacheDir, "rec_${System.currentTimeMillis()}.m4a")
        val r = android.media.MediaRecorder()
        r.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(recFile!!.absolutePath)
        // On a prepare or start failure, recording stays false and the recorder is released, so
        // no timer runs and a later stopRecording returns immediately.
        try {
            r.prepare(); r.start(); recording = true; recSec = 0
        } catch (e: Exception) { recording = false; r.release(); Toast.makeText(this, "录音启动失败", Toast.LENGTH_SHORT).show() }
        recRecorder = r
        if (recording) {
            // Ticks once a second and stops the recording on its own at 60 s. Example: holding for
            // 3.5 s leaves recSec at 3.
            recTimer = object : Runnable {
                override fun run() {
                    recSec++
                    if (recSec >= 60) { stopRecording(); return }
                    recTimer?.let { handler.postDelayed(it, 1000) }
                }
            }.also { handler.postDelayed(it, 1000) }
        }
    }

    private fun stopRecording() {
        // Guards against a second stop, for example the finger lifting after the 60-second
        // auto-stop has already sent the clip.
        if (!recording) return
        recording = false
        recTimer?.let { handler.removeCallbacks(it) }
        // stop() throws when almost nothing was recorded. That is ignored because the size check
        // below handles short clips.
        try { recRecorder?.stop() } catch (e: Exception) { }
        recRecorder?.release(); recRecorder = null
        val f = recFile
        // A missing file or one of 800 bytes or less counts as too short. It is deleted and
        // nothing is sent.
        if (f == null || !f.exists() || f.length() <= 800) {
            Toast.makeText(this, "说话时间太短", Toast.LENGTH_SHORT).show(); f?.delete(); return
        }
        // Sub-second clips report 1 s. Example: a release at 0.6 s leaves recSec at 0, which
        // becomes 1.
        sendVoice(f, recSec.coerceAtLeast(1))
    }

    private fun sendVoice(file: java.io.File, sec: Int) {
        // Blocks other sends until the upload answers.
        uploading = true
        val bytes = file.readBytes()
        // The whole clip is read into memory and uploaded as audio/mp4. The duration goes along in
        // the message meta as JSON.
        ChatMedia.upload(bytes, file.name, "audio/mp4", "voice") { r ->
            r.onSuccess { url ->
                if (url != null) MeetingApi.send(roomId, "voice", null, url, JSONObject().put("duration", sec)) {
                    it.onSuccess { loadChat(false) }
                    it.onFailure { Toast.makeText(this, "语音发送失败", Toast.LENGTH_SHORT).show() }
                }
                // The local file is deleted only after a successful upload. On failure it stays in
                // cacheDir.
                file.delete()
            }.onFailure { Toast.makeText(this, it.message ?: "语音上传失败", Toast.LENGTH_SHORT).show() }
            uploading = false
        }
    }

    // ----- 语音播放 -----
    private var mediaPlayer: android.media.MediaPlayer? = null
    private var playingId = 0
    private fun playVoice(id: Int, attachUrl: String?) {
        // Returns without feedback when the attachment cannot be made absolute.
        val url = ChatMedia.absolute(attachUrl) ?: return
        // 再点同一条 = 停止
        if (playingId == id) { stopAudio(); return }
        stopAudio()
        try {
            // prepare() runs synchronously before start(). Completion and errors both route
            // through stopAudio to reset state.
            // Held in mediaPlayer before setup, so a failing setDataSource or prepare is still
            // released by stopAudio.
            android.media.MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(url)
                setOnCompletionListener { stopAudio() }
                setOnErrorListener { _, _, _ -> stopAudio(); true }
                prepare(); start()
            }
            // Recorded only after start succeeds, so a failed attempt leaves playingId at 0.
            playingId = id
        } catch (e: Exception) { stopAudio(); Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show() }
    }
    private fun stopAudio() {
        // Errors from stop are ignored, and release runs either way. The fields below are reset.
        try { mediaPlayer?.stop() } catch (e: Exception) { }
        mediaPlayer?.release()
        mediaPlayer = null
        // 0 marks that nothing is playing, so the next tap on any bubble starts playback.
        playingId = 0
    }
    private fun stopRecorder() {
        // Used at teardown. It discards the clip instead of sending it and does not delete the
        // file.
        recording = false
        try { recRecorder?.stop() } catch (e: Exception) { }
        recRecorder?.release(); recRecorder = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a denial is reported. An empty result counts as denial because firstOrNull yields
        // null. A grant starts nothing, so the user presses again.
        if (requestCode == RECORD_REQ && grantResults.firstOrNull() != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "需要麦克风权限才能发送语音", Toast.LENGTH_SHORT).show()
        }
    }

    // ===== 轮速曲线 =====

    /**
     * 拉控制设备最近一条遥测读轮速：left/right 缺省给 "—"，
     * 两轮都解不出数字且从未拿到过轮速才显示占位；否则隐藏占位，数据入队刷新折线。
     */
    private fun syncChart(s: MeetingSnapshotDto) {
        // 0 stands for a room without a bound device.
        val did = s.device?.id ?: 0
        // A different device id, including the first real id after startup, clears the chart and
        // shows the placeholder again until numbers arrive.
        if (did != boundDeviceId) { boundDeviceId = did; chart?.reset(); wheelHasData = false; chartHint?.visibility = View.VISIBLE }
        if (did == 0) return
        // Requests telemetry with a count argument of 1 and uses only the last point returned. An
        // empty list changes nothing.
        DeviceApi.telemetry(did, 1) { r ->
            r.onSuccess { list ->
                val pt = list.lastOrNull() ?: return@onSuccess
                // Missing keys become "—". The chart receives the raw strings, and parseWheel
                // treats "—" as no value.
                val left = pt.data.optString("left", "—")
                val right = pt.data.optString("right", "—")
                chart?.push(left, right)
                // One numeric wheel is enough to hide the hint. Once hidden, it stays hidden for
                // this device even if later points carry no numbers.
                if (parseWheel(left) != null || parseWheel(right) != null) {
                    wheelHasData = true
                    chartHint?.visibility = View.GONE
                } else if (!wheelHasData) {
                    chartHint?.visibility = View.VISIBLE
                }
            }
        }
    }

    // ===== 遥控 =====

    private fun parseWheel(v: String?): Float? {
        // Null, blank and "—" mean no reading. Any other text counts only if it parses as a float
        // after trimming.
        if (v.isNullOrBlank() || v == "—") return null
        return v.trim().toFloatOrNull()
    }

    private fun renderWheel() {
        // While a direction is held and driving is still allowed, the pad is kept: removing the
        // pressed button would cancel its touch and stop the car.
        if (curDir != null && canCtrl && devOnline) return
        // Otherwise cleared on every snapshot, so the driving pad is rebuilt about every 1.5 s.
        // The overlay is a sibling of wheelCard and is not removed.
        wheelCard.removeAllViews()
        // Refreshed here so the watermark picks up the latest name, room code and time with each
        // rebuild.
        refreshWatermark()
        val ctx = this
        wheelCard.addView(UiKit.text(ctx, "车辆控制", 14f, bold = true))
        // 管理者（主持人/联席/设备所有者）：一键急停并收回控制
        if (isMgr) {
            // This row is shown to every manager, including co-hosts and device owners, not only
            // the host.
            wheelCard.addView(android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(UiKit.actionButton(ctx, "急停 · 收回控制", false) {
                    doEmergency()
                }.apply {
                    setTextColor(getColor(R.color.err))
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                // Shows the remaining lock seconds while a lock is active.
                addView(UiKit.text(ctx, if (lockLeft > 0) "锁定 ${lockLeft} 秒" else "主持人专享", 11f,
                    color = getColor(R.color.sub)).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
            })
        }
        // Checks run in this order: without control there is only a notice, then an offline device
        // also gets only a notice. The speed row and pad appear only when both pass.
        if (!canCtrl) {
            wheelCard.addView(UiKit.noticeOff(ctx, "先申请并获得控制权，或作为设备所有者接管后，方可驾驶车辆。"))
            return
        }
        if (!devOnline) {
            wheelCard.addView(UiKit.noticeOff(ctx, "设备离线，指令可能无法到达，恢复在线后可操作。"))
            return
        }
        // spdIdx is a field, so the chosen speed survives the rebuild on each snapshot.
        wheelCard.addView(UiKit.segRow(ctx, listOf("慢", "中", "快"), spdIdx) { spdIdx = it })
        // A 58 dp row height shared by every pad button and spacer.
        val h = UiKit.dp(ctx, 58)
        // 方向键两侧占位：一个 View 只能有一个父布局，每处各建一个
        fun spacer() = View(ctx).apply { layoutParams = android.widget.LinearLayout.LayoutParams(0, h, 1f) }
        // Three rows make a cross: forward alone at the top, left/stop/right in the middle, back
        // alone at the bottom.
        wheelCard.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(spacer()); addView(dirBtn(h, "forward", "▲")); addView(spacer())
        })
        wheelCard.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(dirBtn(h, "left", "◀")); addView(stopBtn(h)); addView(dirBtn(h, "right", "▶"))
        })
        wheelCard.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(spacer()); addView(dirBtn(h, "back", "▼")); addView(spacer())
        })
    }

    /** 方向按钮：按住每 300ms 重发一次方向指令，松开即停车 */
    private fun dirBtn(h: Int, dir: String, label: String): Button =
        Button(this).apply {
            // Each button takes an equal third of its row, with an 8 dp gap on the right.
            text = label
            layoutParams = android.widget.LinearLayout.LayoutParams(0, h, 1f).apply {
                rightMargin = UiKit.dp(this@MeetRoomActivity, 8)
            }
            setOnTouchListener { _, ev ->
                when (ev.action) {
                    // Switching to another direction stops the previous one first. The new
                    // direction is then sent at once and repeated every 300 ms by startHold.
                    android.view.MotionEvent.ACTION_DOWN -> { if (curDir != dir) stopCar(); curDir = dir; sendDir(dir); startHold() }
                    // Stops only if this button's direction is still the current one. Lifting a
                    // finger from an older button after pressing a newer one does not stop the
                    // car.
                    android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL ->
                        if (curDir == dir) stopCar()
                }
                // Always consumes the event, so the button gets the matching release.
                true
            }
        }

    private fun stopBtn(h: Int): Button =
        Button(this).apply {
            text = "■ 停"; setTextColor(getColor(R.color.err))
            layoutParams = android.widget.LinearLayout.LayoutParams(0, h, 1f)
                .apply { rightMargin = UiKit.dp(this@MeetRoomActivity, 8) }
            // stopCar sends a stop only if a direction was held, and then another stop is sent
            // regardless. One tap therefore sends one or two stops.
            setOnClickListener { stopCar(); sendCmd(ControlAssembler.stop()) }
        }

    private fun sendDir(dir: String) {
        // dirs maps each name to unit x and y signs, and an unknown name sends nothing. Example:
        // "left" at spdIdx 2 gives move(-80, 0, 600).
        val (sx, sy) = dirs[dir] ?: return
        // The 300 ms resend interval is half the WATCHDOG_MS value sent with each move.
        val spd = speeds[spdIdx]
        sendCmd(ControlAssembler.move(sx * spd, sy * spd, WATCHDOG_MS))
    }

    private fun startHold() {
        // Cancels any earlier chain so only one repeat is ever pending.
        holdRunnable?.let { handler.removeCallbacks(it) }
        holdRunnable = object : Runnable {
            // Sends curDir if it is set and always reposts itself. The chain ends only when
            // stopCar or onDestroy removes it.
            override fun run() { curDir?.let { sendDir(it) }; holdRunnable?.let { handler.postDelayed(it, 300) } }
        }
        handler.postDelayed(holdRunnable!!, 300)
    }

    private fun stopCar() {
        // The stop command goes out only while a direction is active. The state is then cleared
        // and the repeat cancelled, so later calls send nothing.
        if (curDir != null) sendCmd(ControlAssembler.stop())
        curDir = null
        holdRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun sendCmd(cmd: AssembledCommand) {
        // Drops the command silently when there is no snapshot or no device. It does not check
        // whether this user holds control.
        val did = snap?.device?.id ?: return
        // Only failures are reported. A successful command gives no feedback.
        DeviceApi.command(did, cmd.command, cmd.params) { r ->
            r.onFailure { Toast.makeText(this, "下发失败：${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}
