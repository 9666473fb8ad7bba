/*
 * Robolectric tests of pairing a board over Bluetooth from NearbyActivity. A simulated
 * ArmiBleDevice is powered on, shows up in the scan list, and receives Wi-Fi details while being
 * bound to the signed-in account. Each test calls TestKit.serve itself, signs in as alice and
 * grants the scan and connect permissions before opening the screen. Outcomes are read from
 * toasts, screen texts, the Wi-Fi pair the board recorded, and the backend's device list.
 */
package com.zenrerel.app

import android.Manifest
import com.zenrerel.app.TestKit.await
import com.zenrerel.app.TestKit.awaitText
import com.zenrerel.app.TestKit.click
import com.zenrerel.app.TestKit.type
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.ui.devices.NearbyActivity
import device.ArmiBleDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    @Test
    fun scanReadsInfoWritesWifiAndBindsToTheAccount() {
        TestKit.serve()
        TestKit.signIn("alice")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The board built with no arguments is the one the steps below expect: it appears under
        // 0001 and shows pair code PAIR-0001 once selected.
        val board = ArmiBleDevice().apply { powerOn(app) }

        val a = TestKit.open<NearbyActivity>()
        click(a, "0001")
        awaitText(a, "配对码 PAIR-0001")
        // Both fields are found by their hint text. The SSID field's hint says the phone's current
        // network is filled in automatically.
        type(a, "已自动带入手机当前 WiFi", "Home")
        type(a, "请输入（板子只支持 2.4GHz）", "secret-24")
        click(a, "一键绑定并联网")
        await("bind toast") { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        // The board records the SSID and password it was sent as a pair.
        assertEquals("Home" to "secret-24", board.wifi)

        var serials = emptyList<String>()
        // Reads the account's own devices through the API callback and waits until the list is
        // non-empty. The newly bound ARMI-0001 must be among them.
        DeviceApi.list { r -> serials = r.getOrThrow().mine.map { it.deviceId } }
        await("device list") { serials.isNotEmpty() }
        assertTrue(serials.toString(), "ARMI-0001" in serials)
    }

    /** The peek after Wi-Fi tells one's own bound car (done) from another account's (refused). */
    @Test
    fun boundCarsAreRecognisedAfterWifi() {
        TestKit.serve()
        TestKit.signIn("alice")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Two boards, each with its own address, so both appear in the scan at once.
        ArmiBleDevice("ARMI-C001", "PAIR-C001", address = "A4:C1:38:00:00:02").powerOn(app)
        ArmiBleDevice("ARMI-C002", "PAIR-C002", address = "A4:C1:38:00:00:03").powerOn(app)
        // Each pass opens a fresh screen for one car and waits for its end text: C001 binds, while
        // C002 is refused as belonging to another account.
        for ((car, end) in listOf("C001" to "绑定成功，设备已出现在「我的设备」", "C002" to "这台设备已经绑定在其他账号下，不能重复绑定")) {
            val a = TestKit.open<NearbyActivity>()
            click(a, car)
            awaitText(a, "配对码 PAIR-$car")
            type(a, "已自动带入手机当前 WiFi", "Home")
            type(a, "请输入（板子只支持 2.4GHz）", "secret-24")
            click(a, "一键绑定并联网")
            awaitText(a, end)
        }
    }
}
