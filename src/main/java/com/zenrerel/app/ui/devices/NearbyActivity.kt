/*
 * Runs the nearby-device binding flow: scan for advertising devices over BLE, connect to the one
 * the user taps, read its provisioning info, write WiFi credentials to it, then poll the cloud and
 * bind it to the account. Every ArmiBleClient callback is funneled through ui() onto the main
 * thread, where it changes plain fields and calls render(). render() rebuilds the whole content
 * area from those fields on each call. Delayed work goes through later(), which records each
 * Runnable so clearTimers() can cancel pending steps when scanning stops or binding completes. BLE
 * starts only after permissions are granted and initBle() has created the client.
 */
package com.zenrerel.app.ui.devices

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.ble.ArmiBleClient
import com.zenrerel.app.data.ble.ArmiBleListener
import com.zenrerel.app.data.ble.BleDevice
import com.zenrerel.app.data.ble.ProvisionInfo
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.ui.widget.UiKit

class NearbyActivity : AppCompatActivity() {

    private lateinit var client: ArmiBleClient
    private val main = Handler(Looper.getMainLooper())
    private lateinit var contentBox: LinearLayout

    // UI state
    private var phase = "scan"        // scan / bind
    private var scanTip = ""
    /**
     * Keyed by address, so repeated advertisements from one device replace its earlier entry
     * instead of adding duplicates.
     */
    private val devMap = LinkedHashMap<String, BleDevice>() // 按地址累积扫描到的设备
    /**
     * Derived from devMap on every scan result: the five strongest signals, strongest first.
     */
    private var devices: List<BleDevice> = emptyList()
    private var scanning = false
    /**
     * Once the 3-second fallback sets this to false, it stays false for every later scan in this
     * activity.
     */
    private var serviceFilter = true   // 首扫带过滤，3 秒无结果回退全量
    /**
     * Holds every Runnable posted via later(). Entries are not dropped when they fire, only when
     * clearTimers() empties the list.
     */
    private val timers = ArrayList<Runnable>()
    private var sel: BleDevice? = null
    private var info: ProvisionInfo? = null
    private var infoTries = 0

    /**
     * Drives the step bar. 0 means nothing is highlighted yet, and each value marks all steps up
     * to it as reached.
     */
    private var step = 0              // 1连接 2写入 3联网 4登记 5完成
    private val steps = listOf("连接设备", "写入 WiFi", "设备联网", "云端登记", "绑定完成")
    private var tip = ""
    private var err = ""
    private var bleErr = ""

    private var ssid = ""
    private var pwd = ""
    private var alias = ""

    private var ssidInput: EditText? = null
    private var pwdInput: EditText? = null
    private var aliasInput: EditText? = null

    /**
     * Keeps only one bind request in flight. bindTries counts failures across the whole activity
     * and is never reset.
     */
    private var binding = false
    private var bindTries = 0
    /**
     * While true, doBind() returns early and the bind button is disabled.
     */
    private var busy = false
    /**
     * Only changes the button label to the finished text.
     */
    private var done = false

    /**
     * Each callback is wrapped in ui(), so fields and views are touched only on the main thread,
     * in the order the callbacks were posted.
     */
    private val listener = object : ArmiBleListener {
        override fun onScanned(dev: BleDevice) = ui { handleScan(dev) }
        override fun onConnected() = ui { tip = "已连接，正在读取设备信息…"; render() }
        override fun onInfo(i: ProvisionInfo) = ui { handleInfo(i) }
        override fun onCfgSent() = ui { tip = "已下发，等待设备连上路由器…"; render() }
        override fun onStatus(status: String) = ui { handleStatus(status) }
        override fun onError(msg: String) = ui { err = msg; busy = false; render() }
        // After a successful bind, a disconnect no longer throws the screen back to the scan phase
        // or shows an error.
        override fun onDisconnected() = ui { if (!finished) { err = "连接已断开"; phase = "scan"; busy = false; render() } }
    }

    /**
     * Builds the fixed header plus an empty contentBox that render() refills. The WiFi name is
     * prefilled before permissions are requested, and scanning starts only once they are granted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val ctx = this
        val scroll = ScrollView(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 16))
        }
        scroll.addView(root)

        root.addView(UiKit.text(ctx, "蓝牙靠近绑定", 20f, getColor(R.color.txt), bold = true))
        root.addView(
            UiKit.text(
                ctx,
                "把手机靠近设备 1 米内，保持蓝牙开启。扫到即可自动读取设备号和配对码，再把 WiFi 一次性写进设备，绑定与上网一步做完。",
                13f,
                getColor(R.color.sub)
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 6) }
            }
        )

        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        contentBox = box
        root.addView(box)

        // render() uses contentBox, so it must run only after contentBox has been assigned above.
        setContentView(scroll)
        render()
        // No bind form exists yet at this point, so this only sets the ssid field; renderBind()
        // later seeds the name input from it.
        grabWifi()

        ensurePermission { initBle() }
    }

    /**
     * Android 12 and later use the runtime scan and connect permissions. Older versions need the
     * legacy Bluetooth pair plus fine location for scanning.
     */
    private fun blePermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Requests only the permissions still missing. If none are missing, the callback runs right
     * away; otherwise the flow continues in onRequestPermissionsResult.
     */
    private fun ensurePermission(onGranted: () -> Unit) {
        val need = blePermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) onGranted() else requestPermissions(need.toTypedArray(), BLE_REQ)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BLE_REQ) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) initBle()
            else {
                bleErr = "这台手机不支持或未授权蓝牙，请检查系统蓝牙权限"
                render()
            }
        }
    }

    /**
     * client is lateinit and assigned only here. The calls on it in stopScan, onDone and onDestroy
     * sit in try blocks, so reaching them before this point throws and is caught.
     */
    private fun initBle() {
        client = ArmiBleClient(this, listener)
        if (!client.isAvailable()) {
            bleErr = "蓝牙未打开，请在手机设置里打开蓝牙后重试"
            render()
            return
        }
        startScan()
    }

    // 把回调切到主线程执行
    private fun ui(block: () -> Unit) {
        main.post { block() }
    }

    /**
     * For example, if seven devices have been seen, only the five with the highest RSSI are shown,
     * so -40 dBm is listed above -70 dBm.
     */
    private fun handleScan(dev: BleDevice) {
        devMap[dev.address] = dev
        devices = devMap.values.sortedByDescending { it.rssi }.take(5)
        render()
    }

    /**
     * Clearing busy while info is now set is what enables the bind button in renderBind().
     */
    private fun handleInfo(info: ProvisionInfo) {
        this.info = info
        busy = false
        step = 1
        tip = "已读到设备信息，填好 WiFi 后点下面的按钮"
        render()
    }

    // ---------- scan ----------
    private fun startScan() {
        if (scanning) return
        devMap.clear()
        devices = emptyList()
        scanning = true
        scanTip = "正在扫描附近的待配网设备…"
        phase = "scan"
        bleErr = ""
        client.startScan(serviceFilter)
        // The 12-second window counts from this first start and includes any time spent after the
        // unfiltered fallback.
        later(Runnable { onScanDone() }, 12000)
        later(Runnable {
            if (scanning && devices.isEmpty()) {
                serviceFilter = false
                client.stopScan()
                client.startScan(false)
                scanTip = "正在扫描（全量模式）…"
                render()
            }
        }, 3000)
        render()
    }

    /**
     * clearTimers() cancels every pending later() Runnable, not just the scan timers. That
     * includes the info-read retry chain, which is why pick() starts its chain after calling this.
     */
    private fun stopScan() {
        clearTimers()
        try { client.stopScan() } catch (e: Exception) { }
        scanning = false
    }

    private fun onScanDone() {
        stopScan()
        scanTip = if (devices.isNotEmpty()) "扫描完成，点设备即可连接"
        else "没扫到待配网设备。确认设备已上电、指示灯在快闪，再点开始扫描。"
        render()
    }

    /**
     * The scan button both starts and stops scanning, depending on the current scanning flag.
     */
    private fun toggleScan() = if (scanning) { stopScan(); render() } else startScan()

    // ---------- tap a device ----------
    private fun pick(d: BleDevice) {
        stopScan()
        sel = d
        phase = "bind"
        info = null
        step = 1
        busy = true
        err = ""
        tip = "正在连接设备…"
        infoTries = 0
        client.connect(d.address)
        scheduleInfoRetry(0)
        render()
    }

    /**
     * Trace: at 1.5 s (try 0) and 3 s (try 1) it asks the client to re-read; at 4.5 s (try 2) it
     * gives up with a timeout error. Any point where info has arrived ends the chain silently.
     */
    private fun scheduleInfoRetry(tryCount: Int) {
        later(Runnable {
            if (info != null) return@Runnable
            if (tryCount < 2) {
                client.retryReadInfo()
                scheduleInfoRetry(tryCount + 1)
            } else {
                busy = false
                err = "读取设备信息超时，请断开重连一次"
                render()
            }
        }, 1500)
    }

    // ---------- write wifi ----------
    private fun doBind() {
        if (busy) return
        val inf = info ?: return
        val s = ssid.trim()
        if (s.isEmpty()) {
            Toast.makeText(this, "请填 WiFi 名称", Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        step = 2
        err = ""
        done = false
        tip = "正在把 WiFi 写进设备…"
        render()
        // One newline-terminated line: the device nonce, then Base64 of the SSID and the password.
        // For example, SSID "Home" becomes "SG9tZQ==". Base64 has no '|' or newline, so field
        // values cannot break the framing.
        client.sendCfg("CFG|${inf.nonce}|${b64(s)}|${b64(pwd)}\n")
        // Also recorded in timers, but kept separately so that status 3 or 4 can cancel just this
        // check. It reports failure only if step has not reached 3 within 20 s.
        wifiTimer = later(Runnable {
            if (!finished && step < 3) {
                busy = false
                err = "设备 20 秒内没连上 WiFi，多半是密码不对或不是 2.4GHz 热点，可改完重试"
                render()
            }
        }, 20000)
    }

    /**
     * Set once, by onDone(). It stops polling, binding, the WiFi timeout error and the disconnect
     * reset.
     */
    private var finished = false
    private var wifiTimer: Runnable? = null

    /**
     * Maps device status codes to progress. 3 means the device is on WiFi and cloud polling
     * starts. 4 is a WiFi failure: step goes back to 2 and busy clears, so the user can edit and
     * resend. 5 means the device is online and also starts polling; pollProvision() ignores a
     * second start. Unknown codes only re-render.
     */
    private fun handleStatus(v: String) {
        when (v) {
            "1" -> { step = 2; tip = "设备已收到 WiFi，正在连接路由器…" }
            "2" -> tip = "设备正在连接路由器…"
            "3" -> { clearWifiTimer(); step = 3; tip = "设备已连上 WiFi，正在云端登记…"; pollProvision() }
            "4" -> { clearWifiTimer(); busy = false; step = 2; err = "设备连不上这个 WiFi，请确认密码和 2.4GHz 频段后重试" }
            "5" -> { step = 4; tip = "设备已上线，正在完成绑定…"; if (!finished) pollProvision() }
            "9" -> { busy = false; err = "设备校验不通过，请断开重连后再试" }
        }
        render()
    }

    // ---------- wait device online + bind ----------
    private var polling = false
    private var pollCount = 0

    /**
     * Starts a single polling chain and resets pollCount on each start. Because a failed bind
     * restarts the chain through here, the 20-tick limit counts from each restart.
     */
    private fun pollProvision() {
        if (finished || polling) return
        polling = true
        pollCount = 0
        pollTick()
    }

    /**
     * Gives up after 20 ticks, spaced about 1.2 s apart plus request time. Checks are taken in
     * order: bound to another account wins over "mine and bound", and a pending status hands off
     * to tryBind() without scheduling another tick. A null body or any other status keeps polling.
     */
    private fun pollTick() {
        if (finished) { polling = false; return }
        if (++pollCount > 20) {
            polling = false
            busy = false
            tip = "设备已联网，但云端还没登记。稍后回设备页下拉刷新，若仍没有请断电重启板子再试"
            render()
            return
        }
        // Relies on info having been read before status 3 or 5 can start polling.
        DeviceApi.blePeek(info!!.dno) { r ->
            ui {
                r.onSuccess { res ->
                    val boundByOther = res != null && res.optBoolean("bound_by_other")
                    val mine = res != null && res.optBoolean("is_mine") && res.optString("provision_status") == "bound"
                    val pending = res?.optString("provision_status") == "pending"
                    when {
                        boundByOther -> { polling = false; busy = false; err = "这台设备已经绑定在其他账号下，不能重复绑定" }
                        mine -> { polling = false; onDone() }
                        pending -> tryBind()
                        else -> later(Runnable { pollTick() }, 1200) // keep polling
                    }
                }
                r.onFailure { later(Runnable { pollTick() }, 1200) } // keep polling
                render()
            }
        }
    }

    /**
     * A blank alias is sent as null. Success finishes the flow. A failure whose message says the
     * device is already in this user's name also counts as success. The fifth failure overall
     * gives up with the server message. Any other failure clears polling, since the pending branch
     * scheduled no further tick, and restarts the chain after 1.5 s.
     */
    private fun tryBind() {
        if (finished || binding) return
        binding = true
        val inf = info!!
        val name = alias.trim().ifBlank { null }
        DeviceApi.bind(inf.dno, inf.pair, name) { r ->
            ui {
                binding = false
                r.onSuccess { _ ->
                    polling = false
                    onDone()
                }
                r.onFailure { e ->
                    bindTries++
                    if (e.message?.contains("已在您名下") == true) {
                        polling = false
                        onDone()
                    } else if (bindTries >= 5) {
                        polling = false
                        busy = false
                        err = e.message ?: "绑定失败，请稍后重试"
                    } else {
                        polling = false
                        later(Runnable { pollProvision() }, 1500)
                    }
                }
                render()
            }
        }
    }

    /**
     * Runs its effects only once. It cancels every pending timer first, then posts the 1.2-second
     * finish() afterwards so that this last Runnable is not cancelled.
     */
    private fun onDone() {
        if (finished) return
        finished = true
        clearTimers()
        clearWifiTimer()
        step = 5
        done = true
        busy = false
        err = ""
        tip = "绑定成功，设备已出现在「我的设备」"
        try { client.stopScan() } catch (e: Exception) { }
        Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show()
        render()
        later(Runnable { finish() }, 1200)
    }

    // ---------- timers ----------
    private fun later(r: Runnable, ms: Long): Runnable {
        // After onDestroy nothing is posted, so a late reply cannot restart polling.
        if (!isDestroyed) main.postDelayed(r, ms)
        timers.add(r)
        return r
    }

    private fun clearTimers() {
        timers.forEach { main.removeCallbacks(it) }
        timers.clear()
    }

    private fun clearWifiTimer() {
        wifiTimer?.let { main.removeCallbacks(it) }
        wifiTimer = null
    }

    /**
     * NO_WRAP keeps the encoding on one line, so it cannot end the CFG line early.
     */
    private fun b64(s: String): String = Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * Strips the name prefix matched by the regex, ignoring case and allowing an optional '-', '_'
     * or space. A name that is only the prefix falls back to a generic label.
     */
    private fun displayName(d: BleDevice): String =
        d.name.replace(Regex("^ARMI[-_ ]?", RegexOption.IGNORE_CASE), "").ifBlank { "ZENREREL 设备" }

    // 读取手机当前连接的 WiFi 名称，自动填入
    private fun grabWifi() {
        try {
            val wm = getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val s = wm.connectionInfo?.ssid?.trim('"') ?: ""
            if (s.isNotBlank() && !s.contains("unknown", ignoreCase = true)) {
                ssid = s
                ssidInput?.setText(s)
            }
        } catch (e: Exception) { }
    }

    /**
     * Closes the BLE client and cancels all pending Runnables, so no callback touches views after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        try { client.close() } catch (e: Exception) { }
        clearTimers()
        clearWifiTimer()
    }

    // ---------- rendering ----------
    private fun render() {
        contentBox.removeAllViews()
        if (phase == "scan") renderScan() else renderBind()
    }

    private fun renderScan() {
        val ctx = this
        val box = UiKit.roundedCard(ctx, 16, 10)
        box.addView(UiKit.text(ctx, if (scanning) "正在扫描…" else "准备就绪", 16f, getColor(R.color.txt), bold = true))
        box.addView(
            UiKit.text(
                ctx,
                scanTip.ifBlank { "点下面按钮，开始搜索附近待配网的设备" },
                13f,
                getColor(R.color.sub)
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 6) }
            }
        )
        box.addView(
            UiKit.actionButton(ctx, if (scanning) "停止扫描" else "开始扫描", !scanning) { toggleScan() }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 12) }
            }
        )
        contentBox.addView(box)

        // Tapping a row calls pick(), which stops scanning and switches to the bind phase.
        if (devices.isNotEmpty()) {
            val listBox = UiKit.roundedCard(ctx, 14, 10)
            listBox.addView(UiKit.text(ctx, "发现 ${devices.size} 台待配网设备", 14f, getColor(R.color.txt), bold = true))
            devices.forEach { d ->
                UiKit.roundedCard(ctx, 12, 8).let { row ->
                    row.orientation = LinearLayout.HORIZONTAL
                    row.gravity = Gravity.CENTER_VERTICAL
                    row.addView(
                        UiKit.text(ctx, "BT", 13f, getColor(R.color.primary), bold = true).apply {
                            gravity = Gravity.CENTER
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(getColor(R.color.mint_bg))
                            }
                            layoutParams = LinearLayout.LayoutParams(UiKit.dp(ctx, 40), UiKit.dp(ctx, 40))
                        }
                    )
                    row.addView(
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            addView(UiKit.text(ctx, displayName(d), 15f, getColor(R.color.txt), bold = true))
                            addView(UiKit.text(ctx, "${d.rssi} dBm · ${d.near}", 12f, getColor(R.color.sub)))
                        }
                    )
                    row.addView(UiKit.text(ctx, "连接 ›", 13f, getColor(R.color.primary)))
                    row.setOnClickListener { pick(d) }
                    listBox.addView(row)
                }
            }
            contentBox.addView(listBox)
        }

        if (bleErr.isNotBlank()) contentBox.addView(UiKit.noticeOff(ctx, bleErr))

        contentBox.addView(
            UiKit.text(
                ctx,
                "设备只会出现在未配网时。已绑定的设备不会广播，所以列表里不会出现别人的设备。",
                12f,
                getColor(R.color.offline)
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 8) }
            }
        )
    }

    /**
     * The title prefers the device number from the provisioning info. It falls back to the BLE
     * name with its prefix stripped, then to a generic label.
     */
    private fun renderBind() {
        val d = sel
        val ctx = this
        // 设备卡
        val summaryBox = UiKit.roundedCard(ctx, 14, 10)
        summaryBox.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    UiKit.text(ctx, "BT", 13f, getColor(R.color.white), bold = true).apply {
                        gravity = Gravity.CENTER
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(getColor(R.color.primary))
                        }
                        layoutParams = LinearLayout.LayoutParams(UiKit.dp(ctx, 40), UiKit.dp(ctx, 40))
                    }
                )
                addView(
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        val display = info?.dno
                            ?: d?.name?.replace(Regex("^ARMI[-_ ]?", RegexOption.IGNORE_CASE), "")
                            ?: "设备"
                        addView(UiKit.text(ctx, display, 15f, getColor(R.color.txt), bold = true))
                        addView(
                            UiKit.text(
                                ctx,
                                info?.let { "配对码 ${it.pair} · 已自动读取" } ?: "正在读取设备信息…",
                                12f,
                                getColor(R.color.sub)
                            )
                        )
                    }
                )
                if (d != null) addView(UiKit.text(ctx, "${d.rssi} dBm", 12f, getColor(R.color.sub)))
            }
        )

        // step bar
        summaryBox.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 12) }
                // Example with step 3: cells 1 and 2 show a check mark, cell 3 shows "3" in the
                // active color, and cells 4 and 5 are grey.
                steps.forEachIndexed { i, name ->
                    val idx = i + 1
                    val active = step >= idx
                    val cell = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        addView(
                            UiKit.text(
                                ctx,
                                if (step > idx) "✓" else "$idx",
                                13f,
                                getColor(if (active) R.color.primary else R.color.offline),
                                bold = true,
                                maxLines = 1
                            ).apply { gravity = Gravity.CENTER }
                        )
                        addView(
                            UiKit.text(
                                ctx,
                                name,
                                10f,
                                getColor(if (active) R.color.txt else R.color.offline),
                                maxLines = 1
                            ).apply { gravity = Gravity.CENTER }
                        )
                    }
                    addView(cell)
                }
            }
        )
        contentBox.addView(summaryBox)

        // wifi card
        val wifiBox = UiKit.roundedCard(ctx, 14, 10)
        wifiBox.addView(UiKit.text(ctx, "设备要连的 WiFi", 14f, getColor(R.color.txt), bold = true))
        // Each input writes back to its field on every edit, so the value survives the next
        // render().
        ssidInput = addField(wifiBox, "WiFi 名称", ssid, "已自动带入手机当前 WiFi", false) { ssid = it }
        pwdInput = addField(wifiBox, "WiFi 密码", pwd, "请输入（板子只支持 2.4GHz）", true) { pwd = it }
        aliasInput = addField(wifiBox, "设备名", alias, "可选，如：客厅小车", false) { alias = it }
        wifiBox.addView(
            UiKit.text(ctx, "密码只经蓝牙写进设备，不上传云端、不存手机。", 12f, getColor(R.color.offline)).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 8) }
            }
        )
        wifiBox.addView(
            UiKit.actionButton(
                ctx,
                when {
                    done -> "已完成"
                    busy -> "正在配网…"
                    else -> "一键绑定并联网"
                },
                true
            ) { doBind() }.apply {
                // The button stays disabled until provisioning info has been read, and while any
                // request is in progress.
                isEnabled = !busy && info != null
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiKit.dp(ctx, 12) }
            }
        )
        if (err.isNotBlank()) {
            wifiBox.addView(
                UiKit.text(ctx, err, 13f, getColor(R.color.err)).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = UiKit.dp(ctx, 10) }
                }
            )
        }
        if (tip.isNotBlank()) {
            wifiBox.addView(
                UiKit.text(ctx, tip, 13f, getColor(R.color.sub)).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = UiKit.dp(ctx, 6) }
                }
            )
        }
        contentBox.addView(wifiBox)
    }

    /**
     * Builds a labeled input whose edits are reported through onChange. It returns the EditText so
     * the activity can keep a reference to it.
     */
    private fun addField(
        box: LinearLayout,
        label: String,
        def: String,
        hint: String,
        secret: Boolean,
        onChange: (String) -> Unit
    ): EditText {
        val ctx = this
        val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        wrap.addView(UiKit.text(ctx, label, 13f, getColor(R.color.sub)))
        val et = EditText(ctx).apply {
            // The text is set before the watcher is attached, so filling in the initial value does
            // not call onChange.
            setText(def)
            setHint(hint)
            if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { onChange(s?.toString() ?: "") }
            })
            clearFocus()
        }
        wrap.addView(et)
        box.addView(wrap)
        return et
    }

    /**
     * Request code that lets onRequestPermissionsResult recognize the answer to the BLE permission
     * request.
     */
    companion object { private const val BLE_REQ = 301 }
}
