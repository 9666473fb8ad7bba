/*
 * Robolectric tests that drive real activities, panels and clients and check the app's rules for
 * input, tokens, QR payloads, control commands, BLE transfers, upgrade checks and themes. Tests
 * that need the server call TestKit.serve first, which starts BackendServer, points the
 * zenrerel.api.base property at it and resets its data. They then call TestKit.signIn, which gets
 * tokens through the real login screen. Results that arrive later are polled with TestKit.await,
 * which idles the main looper between checks. Several tests write global state: UiPrefs,
 * TokenStore, system properties and AppCompatDelegate's night mode. The upgrade test restores its
 * property in a finally block.
 */
package com.zenrerel.app

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import com.zenrerel.app.TestKit.await
import com.zenrerel.app.data.ble.ArmiBleClient
import com.zenrerel.app.data.ble.ArmiBleListener
import com.zenrerel.app.data.ble.BleDevice
import com.zenrerel.app.data.ble.ProvisionInfo
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.local.UiPrefs
import com.zenrerel.app.data.remote.ApiException
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.domain.ControlAssembler
import com.zenrerel.app.ui.devices.DeviceListActivity
import com.zenrerel.app.ui.login.LoginActivity
import com.zenrerel.app.ui.panel.CameraPanel
import com.zenrerel.app.ui.panel.GpioPanel
import com.zenrerel.app.ui.panel.PanelFactory
import com.zenrerel.app.ui.panel.VehiclePanel
import com.zenrerel.app.ui.profile.ProfileActivity
import com.zenrerel.app.ui.widget.QrKit
import com.zenrerel.app.ui.widget.QrKit.DeviceQr
import com.zenrerel.app.ui.widget.ThemeController
import device.ArmiBleDevice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Read on each use, so it always gives the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Blank account (spaces are trimmed) or empty password is refused before any request. */
    @Test
    fun loginRefusesBlankAccountOrPassword() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Ticks the agreement box first (child 0 of agree_container), so the only thing left to
        // refuse the tap is the check on the fields.
        a.findViewById<LinearLayout>(R.id.agree_container).getChildAt(0).performClick()
        val status = a.findViewById<TextView>(R.id.tv_status)
        // The first pair is an account made only of spaces, which must count as blank after
        // trimming; the second pair has an empty password.
        for ((acc, pwd) in listOf("   " to "alice123", "alice" to "")) {
            // Reset on each round, so the assertion reads this click's toast and not the one from
            // the round before.
            ShadowToast.reset()
            a.findViewById<EditText>(R.id.et_account).setText(acc)
            a.findViewById<EditText>(R.id.et_password).setText(pwd)
            a.findViewById<Button>(R.id.btn_login).performClick()
            assertEquals("请输入账号与密码", ShadowToast.getTextOfLatestToast())
            // The status line stays empty, which is how the test shows that no request was
            // started.
            assertEquals("", status.text.toString())
        }
        assertFalse(TokenStore.isLoggedIn)
    }

    /** A session code from the public refresh endpoint neither clears the tokens nor opens login; a stored refresh token still renews. */
    @Test
    fun sessionCodesOnAuthRefreshAreExempt() {
        TestKit.serve()
        TestKit.signIn("alice")
        // Expires the current access token on the server, so the refresh below runs while the
        // session is stale.
        BackendServer.expireToken(TokenStore.accessToken!!)
        var res: Result<*>? = null
        AuthApi.refresh("rt_bogus") { res = it }
        await("refresh") { res != null }
        // The server's error code must reach the caller unchanged as ApiException.code.
        assertEquals(1103, (res!!.exceptionOrNull() as ApiException).code)
        assertTrue(TokenStore.isLoggedIn)
        // No activity, login included, was started in reaction to that code.
        assertNull(shadowOf(app).nextStartedActivity)

        res = null
        // The refresh token stored at sign-in still renews, so the failed call above left the
        // stored tokens in place.
        AuthApi.refresh(TokenStore.refreshToken!!) { res = it }
        await("refresh") { res != null }
        assertTrue(res!!.isSuccess)
    }

    @Test
    fun panelFactoryPicksPanelByType() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // legacy_car also maps to VehiclePanel. An unknown type such as toaster and a null type
        // both fall back to GpioPanel.
        val expected = mapOf("vehicle" to VehiclePanel::class, "legacy_car" to VehiclePanel::class,
            "gpio" to GpioPanel::class, "camera" to CameraPanel::class, "toaster" to GpioPanel::class, null to GpioPanel::class)
        // The type is the assertion message, so a failure names the type, with "null" for the null
        // key.
        for ((type, cls) in expected) assertEquals("$type", cls, PanelFactory.create(a, type)::class)
    }

    /** Bound again to another device, the pin panel starts all low: no count, no low commands for the first device's pins. */
    @Test
    fun gpioPanelRebindStartsFromLowPins() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Set before the GpioPanel is constructed.
        UiPrefs.ctrlMode = "io"
        val p = GpioPanel(a)
        a.setContentView(p.view())
        val sent = mutableListOf<String>()
        // Builds a DeviceDto from minimal JSON that holds only an id and an online status.
        fun dev(id: Int) = DeviceDto.from(JSONObject().put("id", id).put("status", "online"))
        // Each send callback prefixes the device id, so the sent list shows which binding each
        // command went through.
        p.bind(dev(1)) { sent += "1 ${it.command}" }
        // Finds the row whose label reads 4 and clicks that row's third child, which switches pin
        // 4 high (sent as GPIO|4|1).
        val label = TestKit.views(p.view()).first { it is TextView && it.text.toString() == "4" }
        (label.parent as ViewGroup).getChildAt(2).performClick()
        assertTrue(TestKit.texts(a).contains("高电平 1 路"))
        p.bind(dev(2)) { sent += "2 ${it.command}" }
        // The count of high pins is back to 0 as soon as the new device is bound.
        assertTrue(TestKit.texts(a).contains("高电平 0 路"))
        TestKit.click(a, "全部关闭")
        // Expected trace: binding device 1 sends S, the click sends GPIO|4|1, and rebinding to
        // device 2 sends S. The tap on 全部关闭 must add nothing, because device 1's high pin is not
        // carried over to device 2.
        assertEquals(listOf("1 S", "1 GPIO|4|1", "2 S"), sent)
    }

    @Test
    fun qrParsersReadDocumentedPayloadsAndRejectJunk() {
        val uuid = "a11ce000-0000-4000-8000-000000000001"
        assertEquals(uuid, QrKit.parseCard(QrKit.cardPayload(uuid)))
        assertEquals(uuid, QrKit.parseCard("https://x.example/u/card?u=$uuid"))
        // Refused inputs: null, blank text, an empty u, the friend route instead of card, a path
        // that only begins with card, an ftp scheme and plain text. Each bad input is also its own
        // assertion message.
        for (bad in listOf(null, " ", "zenrerel://card?u=", "zenrerel://friend?u=$uuid", "https://x.example/cardx?u=$uuid",
            "ftp://x.example/card?u=$uuid", "hello")) assertNull(bad, QrKit.parseCard(bad))

        // A bare id is trimmed and comes back with no pair code.
        assertEquals(DeviceQr("ARMI-0001", null), QrKit.parseDevice("  ARMI-0001 "))
        assertEquals(DeviceQr("ARMI-0001", "PAIR-0001"), QrKit.parseDevice("https://x.example/b?device_id=ARMI-0001&pair_code=PAIR-0001"))
        assertEquals(DeviceQr("ARMI-0002", "P2"), QrKit.parseDevice("zenrerel://bind?d=ARMI-0002&c=P2"))
        assertEquals(DeviceQr("ARMI-0003", "P3"), QrKit.parseDevice("""{"device":"ARMI-0003","code":"P3"}"""))
        assertEquals(DeviceQr("ARMI-0004", null), QrKit.parseDevice("""{"device_id":"ARMI-0004","pair_code":""}"""))
        // JSON without a device id and malformed JSON both give null.
        for (bad in listOf(null, "  ", "{not json", """{"pair_code":"P"}""")) assertNull(bad, QrKit.parseDevice(bad))

        // Two 32-digit hex codes, one in upper case and one in lower case.
        val a = "0123456789ABCDEF0123456789ABCDEF"; val b = "fedcba9876543210fedcba9876543210"
        // The c parameter comes back lower-cased.
        assertEquals(a.lowercase(), QrKit.parseLoginCode("https://pc.example/login?c=$a"))
        // c is found even when it is not the first query parameter.
        assertEquals(b, QrKit.parseLoginCode("https://pc.example/login?x=$a&c=$b"))
        // A bare 32-digit code is accepted as it is.
        assertEquals(b, QrKit.parseLoginCode(b))
        // A code one digit short (31 digits) is refused.
        for (bad in listOf(null, " ", "hello", "https://pc.example/login?c=" + b.drop(1))) assertNull(bad, QrKit.parseLoginCode(bad))
    }

    @Test
    fun controlAssemblerClampsAndFormats() {
        // A speed of 150 clamps to 100 and -7 passes unchanged. With no duration given, the
        // duration param defaults to 600.
        val m = ControlAssembler.move(150, -7)
        assertEquals("MOV|100|-7", m.command); assertEquals(600L, m.params!!.getLong("duration"))
        // -101 clamps to -100 and 300 to 100. An explicit duration of 250 is kept.
        val m2 = ControlAssembler.move(-101, 300, 250)
        assertEquals("MOV|-100|100", m2.command); assertEquals(250L, m2.params!!.getLong("duration"))
        // rgb clamps each channel into 0..255, so 300 becomes 255 and -5 becomes 0. light and gpio
        // end in 1 or 0, and ledc with false ends in 0.
        assertEquals(listOf("S", "LED|1", "LED|0", "GPIO|5|1", "GPIO|5|0", "PIN|4|OUT", "RGB|255|0|10", "RGB|0|128|255", "LEDC|r|0"),
            listOf(ControlAssembler.stop(), ControlAssembler.light(true), ControlAssembler.light(false),
                ControlAssembler.gpio(5, true), ControlAssembler.gpio(5, false), ControlAssembler.pinMode(4, "OUT"),
                ControlAssembler.rgb(300, -5, 10), ControlAssembler.rgb(0, 128, 255), ControlAssembler.ledc("r", false)).map { it.command })
    }

    /** A config longer than one chunk goes out in MTU-sized chunks and arrives whole and in order, also when the MTU reply (185 - 3 = 182) comes after the first chunk (180 - 3 = 177). */
    @Test
    fun bleConfigIsChunkedAndArrivesInOrder() {
        // Scan and connect permissions are granted up front so the client can reach the board.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A powered-on ArmiBleDevice is the peer the client connects to; its address, nonce and
        // received wifi are read below.
        val board = ArmiBleDevice().apply { powerOn(app) }
        var connected = false; var sent = false; val statuses = mutableListOf<String>()
        val client = ArmiBleClient(app, object : ArmiBleListener {
            override fun onScanned(dev: BleDevice) {}
            override fun onConnected() { connected = true }
            override fun onInfo(info: ProvisionInfo) {}
            override fun onStatus(status: String) { statuses += status }
            override fun onCfgSent() { sent = true }
            // Any error fails the test at once.
            override fun onError(msg: String) = throw AssertionError(msg)
            override fun onDisconnected() {}
        })
        client.connect(board.address)
        await("connected") { connected }
        val gatt = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            .getRemoteDevice(board.address)).bluetoothGatts.single()
        val chunks = mutableListOf<Int>()
        val sg = Shadow.extract<ShadowBluetoothGatt>(gatt)
        // dev is the callback the client registered; the wrapper installed below forwards every
        // event to it.
        val dev = sg.gattCallback
        // The wrapper holds back the MTU reply until the first write completes, which reproduces a
        // late MTU answer. It also records the size of each chunk written.
        sg.setGattCallback(object : BluetoothGattCallback() {
            var mtuReply: (() -> Unit)? = null
            // Only stores the MTU result; it is not delivered to the client yet.
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, st: Int) { mtuReply = { dev.onMtuChanged(g, mtu, st) } }
            override fun onConnectionStateChange(g: BluetoothGatt, st: Int, ns: Int) = dev.onConnectionStateChange(g, st, ns)
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, st: Int) {
                // The held MTU reply is delivered before the client hears that the first chunk was
                // written, so the client already knows the larger MTU when it sizes the next
                // chunk.
                mtuReply?.invoke(); mtuReply = null
                chunks += ch.value.size; dev.onCharacteristicWrite(g, ch, st)
            }
        })
        // A 300-character password makes the line much longer than one chunk.
        val pwd = (1..300).joinToString("") { ('a' + it % 26).toString() }
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
        // The line is CFG, then the board's nonce, then Base64 of the network name and of the
        // password, ending in a newline.
        val line = "CFG|${board.nonce}|${b64("Home")}|${b64(pwd)}\n"
        client.sendCfg(line)
        await("cfg sent") { sent }
        // The last chunk holds the remaining line.length - 359 bytes, where 359 = 177 + 182.
        assertEquals(listOf(177, 182, line.length - 359), chunks)
        // The board reassembled and decoded the whole line.
        assertEquals("Home" to pwd, board.wifi)
        // Exactly two status notifications arrive, 1 and then 3.
        assertEquals(listOf("1", "3"), statuses)
        // Closes the client so the connection does not outlive the test.
        client.close()
    }

    /** The md5 check runs before the signature check: a matching md5 reaches the signature refusal, a differing one is refused as MD5 and the file removed. */
    @Test
    fun upgradeRefusesFileWhoseMd5DiffersFromManifest() {
        TestKit.serve()
        // zenrerel.api.base ends in api/; the download paths sit beside that prefix at the server
        // root.
        val base = System.getProperty("zenrerel.api.base").removeSuffix("api/")
        val real = java.net.URL(base + "app/downloads/manifest.json").readText()
        // The forged manifest keeps every field except md5, which is replaced by a digest the
        // package does not have. It also fills an empty apkUrl with the real package's URL, so the
        // download itself still succeeds.
        val forged = real.replace(Regex("\"md5\":\"[0-9a-f]{32}\""), "\"md5\":\"${"0".repeat(32)}\"")
            .replace("\"apkUrl\":\"\"", "\"apkUrl\":\"${base}app/downloads/app-release.apk\"")
        // A local HTTP server on a free port (port 0) that serves only the forged manifest.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/m/manifest.json") { ex ->
            val b = forged.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            TestKit.signIn("alice")
            // First round: the real manifest, whose md5 matches, so verification gets as far as
            // the signature and is refused there. Second round: the forged manifest, which is
            // refused at MD5.
            for ((manifest, refusal) in listOf(base + "app/downloads/manifest.json" to "签名不一致",
                "http://127.0.0.1:${srv.address.port}/m/manifest.json" to "MD5 不一致")) {
                // Points the update check at this round's manifest.
                System.setProperty("zenrerel.upgrade.primary", manifest)
                ShadowToast.reset()
                // Opening the device list is what leads to the update dialog awaited next.
                val list = TestKit.open<DeviceListActivity>()
                await("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
                // Accepts the update, which starts the download and its verification.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                await("refusal toast") { ShadowToast.getTextOfLatestToast() != null }
                assertEquals("更新下载失败：安装包校验失败（$refusal）", ShadowToast.getTextOfLatestToast())
                // The refused package is not left in updates/.
                assertFalse(File(list.filesDir, "updates/zenrerel-update.apk").exists())
                // Reset, so the next round waits for its own dialog and not this one.
                ShadowAlertDialog.reset()
            }
        } finally {
            // Runs even if a round fails, so later tests never see this server's URL in the
            // property.
            srv.stop(0)
            System.clearProperty("zenrerel.upgrade.primary")
        }
    }

    /** light/dark/anything else map to NO/YES/FOLLOW_SYSTEM; the choice made in Profile is stored and survives a restart. */
    @Test
    fun themeModesMapAndPersist() {
        // sepia stands for any unknown value: it maps to FOLLOW_SYSTEM and gets the same label as
        // system.
        for ((mode, night, label) in listOf(Triple("light", AppCompatDelegate.MODE_NIGHT_NO, "浅色"),
            Triple("dark", AppCompatDelegate.MODE_NIGHT_YES, "深色"), Triple("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "跟随系统"),
            Triple("sepia", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "跟随系统"))) {
            UiPrefs.themeMode = mode
            ThemeController.apply()
            // The mode string is the assertion message.
            assertEquals(mode, night, AppCompatDelegate.defaultNightMode)
            assertEquals(mode, label, ThemeController.label())
        }
        UiPrefs.themeMode = "system"
        TestKit.serve()
        TestKit.signIn("alice")
        val p = TestKit.open<ProfileActivity>()
        TestKit.click(p, "外观模式")
        // Item 1 of the appearance dialog must be dark, as the assertions below require.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // Resets night mode and re-reads UiPrefs from storage, as a restart would, so only the
        // stored choice can bring back dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        UiPrefs.init(app); ThemeController.apply()
        assertEquals("dark", UiPrefs.themeMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.defaultNightMode)
    }
}
