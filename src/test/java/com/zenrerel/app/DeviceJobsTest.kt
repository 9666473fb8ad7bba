/*
 * Robolectric tests that drive the hub, control, agreement, directory and update screens by their
 * visible labels, then check what each screen starts, shows or sends. TestKit.serve runs before
 * each test. Clicks go through TestKit helpers, and await or awaitText polls until an asynchronous
 * result appears. Results are read from the intent an activity started, from the screen's texts,
 * from DeviceApi and UiPrefs, and from Robolectric shadows of dialogs and toasts. The helpers
 * confirm, commands and wheels wrap the dialog press, the command-list fetch and the telemetry
 * polling that the vehicle test repeats.
 */
package com.zenrerel.app

import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.view.MotionEvent
import android.text.style.ClickableSpan
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrerel.app.TestKit.await
import com.zenrerel.app.TestKit.awaitText
import com.zenrerel.app.TestKit.click
import com.zenrerel.app.TestKit.texts
import com.zenrerel.app.data.local.UiPrefs
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.dto.CommandDto
import com.zenrerel.app.ui.agreement.AgreementActivity
import com.zenrerel.app.ui.catalog.DirectoryActivity
import com.zenrerel.app.ui.chat.ChatListActivity
import com.zenrerel.app.ui.control.ControlActivity
import com.zenrerel.app.ui.devices.DeviceListActivity
import com.zenrerel.app.ui.devices.NearbyActivity
import com.zenrerel.app.ui.login.LoginActivity
import com.zenrerel.app.ui.profile.ProfileActivity
import com.zenrerel.app.ui.widget.JoystickView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * TestKit.serve is called before every test in this class, ahead of any sign-in or screen
     * open.
     */
    @Before
    fun server() = TestKit.serve()

    /**
     * Asserts that the newest AlertDialog's positive button carries the label [button] before
     * pressing it, so a different dialog fails the test instead of being confirmed. If no dialog
     * has been shown, getLatestAlertDialog gives null and the call throws.
     */
    private fun confirm(button: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val b = d.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(button, b.text.toString())
        b.performClick()
    }

    /**
     * Gives the class name of the intent TestKit.started reports for [a], or null if it reports
     * none. Tests compare it with the expected activity's name.
     */
    private fun startedClass(a: android.app.Activity) = TestKit.started(a)?.component?.className

    /** The privacy link on the login screen opens the agreement on its tab; the tabs switch documents. */
    @Test
    fun loginLinkOpensAgreementAndTabsSwitch() {
        // Takes the second child of the agreement row and taps its last clickable span, the
        // privacy link. AgreementActivity is then built from the exact intent the login screen
        // started, so that intent's contents pick the opening tab.
        val login = TestKit.open<LoginActivity>()
        val link = login.findViewById<LinearLayout>(R.id.agree_container).getChildAt(1) as TextView
        val spans = (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        spans.last().onClick(link)
        val intent = TestKit.started(login)!!
        assertEquals(AgreementActivity::class.java.name, intent.component?.className)

        // setup() moves the activity through create, start and resume, so its views exist before
        // texts are read.
        val a = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
        // Only one document title is on screen at a time: the privacy title first, then only the
        // terms title after the 服务条款 tab is clicked.
        assertTrue(texts(a).contains("阿米博特设备控制 隐私政策"))
        assertFalse(texts(a).contains("阿米博特设备控制 服务条款"))
        click(a, "服务条款")
        assertTrue(texts(a).contains("阿米博特设备控制 服务条款"))
        assertFalse(texts(a).contains("阿米博特设备控制 隐私政策"))
    }

    /** The hub opens a device's control screen, the add/catalog entries and the bottom-bar tabs. */
    @Test
    fun deviceListOpensControlEntriesAndTabs() {
        // Clicking the device row must start ControlActivity with id 101 and the row's name as
        // extras. The 0 default in getIntExtra makes a missing id fail the assertion.
        TestKit.signIn("alice")
        val a = TestKit.open<DeviceListActivity>()
        click(a, "小车一号")
        val control = TestKit.started(a)!!
        assertEquals(ControlActivity::class.java.name, control.component?.className)
        assertEquals(101, control.getIntExtra(ControlActivity.EXTRA_ID, 0))
        assertEquals("小车一号", control.getStringExtra(ControlActivity.EXTRA_NAME))
        // Each entry and bottom-bar tab is checked, right after its click, against the activity it
        // starts.
        click(a, "添加设备"); assertEquals(NearbyActivity::class.java.name, startedClass(a))
        click(a, "型号目录"); assertEquals(DirectoryActivity::class.java.name, startedClass(a))
        click(a, "消息"); assertEquals(ChatListActivity::class.java.name, startedClass(a))
        click(a, "我的"); assertEquals(ProfileActivity::class.java.name, startedClass(a))
    }

    /** Vehicle panel: LED from the panel and a custom MOV are acknowledged, logged, held and seen in telemetry. */
    @Test
    fun vehicleControlSendsAcknowledgedCommands() {
        TestKit.signIn("alice")
        // The lambda fills the launch intent with the id and name extras, so the screen opens on
        // device 101.
        val a = TestKit.open<ControlActivity> {
            putExtra(ControlActivity.EXTRA_ID, 101); putExtra(ControlActivity.EXTRA_NAME, "小车一号")
        }
        // The LED command goes through a confirm dialog whose positive button reads 点亮. awaitText
        // then waits for the acknowledgement line to appear.
        click(a, "板载 LED 灯")
        confirm("点亮")
        awaitText(a, "设备已执行：LED|1")

        click(a, "高级：自定义指令")
        // TestKit.type finds the field by its hint and enters the command. This send also passes
        // through a confirm dialog.
        TestKit.type(a, "如 MOV|0|60 / S / LED|1", "MOV|0|50")
        click(a, "发送指令")
        confirm("发送")
        awaitText(a, "设备已执行：MOV|0|50")
        // Both commands sent so far are shown as executed, so that status appears exactly twice.
        assertEquals(2, texts(a).count { it == "已执行" })
        click(a, "摇杆")
        // Choosing the joystick mode is stored in UiPrefs.ctrlMode as joy.
        assertEquals("joy", UiPrefs.ctrlMode)

        // Telemetry shows the values from the last MOV|0|50: 50 on each wheel.
        wheels(a, "50", "50")

        // The left stick pushed up drives; dragged back to the centre while still held, it sends stop.
        val stick = TestKit.views(a.window.decorView).filterIsInstance<JoystickView>().first()
        // This is the stick's centre in its own coordinates. Pressing at (cx, 0), the top edge,
        // drives forward, and telemetry then shows 100/100.
        val (cx, cy) = stick.width / 2f to stick.height / 2f
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, 0f, 0))
        wheels(a, "100", "100")
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx, cy, 0))
        // Moving back to the centre without lifting must send S. first() is the newest command,
        // because the list comes back newest first, as the final assertion's order shows.
        await("stop at centre") { commands().first().command == "S" }
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy, 0))

        // The d-pad's 停 stops a car set running by a custom command, with no direction held.
        click(a, "方向键")
        TestKit.type(a, "如 MOV|0|60 / S / LED|1", "MOV|-30|70")
        click(a, "发送指令")
        confirm("发送")
        awaitText(a, "设备已执行：MOV|-30|70")
        wheels(a, "40", "100")
        // Pressing 停 with no direction held must still send S and bring both wheels to 0.
        click(a, "停")
        awaitText(a, "设备已执行：S")
        wheels(a, "0", "0")
        // The device's full command history, newest first: the d-pad stop, the custom MOV, two S
        // entries after the joystick drive, the joystick's MOV|0|100, the first custom MOV, and
        // the LED command.
        val held = commands()
        assertEquals(listOf("S", "MOV|-30|70", "S", "S", "MOV|0|100", "MOV|0|50", "LED|1"), held.map { it.command })
        // Every command in the history must have been acknowledged as executed.
        assertTrue(held.all { it.status == "executed" })
    }

    /**
     * Fetches device 101's commands through DeviceApi's callback and blocks in await until they
     * arrive. getOrThrow rethrows a failed result's error inside the callback instead of storing a
     * list.
     */
    private fun commands(): List<CommandDto> {
        var held: List<CommandDto>? = null
        DeviceApi.commands(101) { held = it.getOrThrow() }
        await("commands") { held != null }
        return held!!
    }

    /**
     * Polls until the text right after the 左轮 label equals [left] and the text after 右轮 equals
     * [right]. Each poll advances the paused main looper by 250 ms, so delayed work posted to the
     * main thread runs between checks.
     */
    private fun wheels(a: android.app.Activity, left: String, right: String) = await("telemetry $left/$right") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // indexOf returns -1 for a missing label, and the >= 0 test rejects that case before
        // reading the next text.
        texts(a).let { t -> t.indexOf("左轮").let { it >= 0 && t[it + 1] == left } && t.indexOf("右轮").let { it >= 0 && t[it + 1] == right } }
    }

    /** The model directory lists the backend's models. */
    @Test
    fun directoryShowsModels() {
        TestKit.signIn("alice")
        val a = TestKit.open<DirectoryActivity>()
        // The model list loads asynchronously, so the test first waits for the count line and only
        // then checks the four names and one model's capability line.
        awaitText(a, "共 4 款")
        assertTrue(texts(a).containsAll(listOf("ARMI 智能小车", "ARMI GPIO 测试板", "ARMI 摄像头模组", "经典遥控小车")))
        assertTrue(texts(a).contains("能力位：vehicle / armi/v1/{device_id} / pipe-v1"))
    }

    /** Update check from the hub: dialog, download, then refusal by the signature check. */
    @Test
    fun updateDownloadsAndIsRefusedBySignature() {
        // Drops the trailing api/ from the API base property and appends the downloads path to get
        // the manifest URL. The upgrade check is pointed at that URL through a system property.
        val manifest = System.getProperty("zenrerel.api.base").removeSuffix("api/") + "app/downloads/manifest.json"
        System.setProperty("zenrerel.upgrade.primary", manifest)
        try {
            TestKit.signIn("alice")
            val a = TestKit.open<DeviceListActivity>()
            // Opening the hub triggers the update check, and the dialog's title names the newer
            // version.
            await("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            assertEquals("发现新版本 v1.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
            confirm("立即更新")
            // After confirming, the failure is reported in a toast that names a signature
            // mismatch, and no activity is started.
            await("refusal") { ShadowToast.getTextOfLatestToast() == "更新下载失败：安装包校验失败（签名不一致）" }
            assertNull(TestKit.started(a))
        } finally {
            // The property is cleared even on failure, so later tests run without the upgrade URL.
            System.clearProperty("zenrerel.upgrade.primary")
        }
    }
}
