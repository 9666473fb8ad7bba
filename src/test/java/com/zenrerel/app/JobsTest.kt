/*
 * Robolectric tests of the session flow: a rejected and then an accepted password login, the
 * device list showing the user's own and shared devices, and the return to login when the stored
 * token is refused. Both tests call TestKit.serve first and poll with await. Screen texts come
 * from StartExample.screenText, and session state from TokenStore.
 */
package com.zenrerel.app

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenrerel.app.TestKit.await
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.ui.devices.DeviceListActivity
import com.zenrerel.app.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun server() = TestKit.serve()

    @Test
    fun loginOpensDeviceListWithMineAndShared() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.et_account).setText("alice")
        a.findViewById<EditText>(R.id.et_password).setText("wrong")
        // Clicking the first child of the agreement row ticks it; login is refused until this is
        // done.
        val agree = a.findViewById<android.widget.LinearLayout>(R.id.agree_container).getChildAt(0)
        agree.performClick()
        a.findViewById<Button>(R.id.btn_login).performClick()
        val status = a.findViewById<TextView>(R.id.tv_status)
        // The wrong password keeps the user on this screen, with the error shown in tv_status.
        await { status.text.toString() == "账号或密码错误" }

        a.findViewById<EditText>(R.id.et_password).setText("alice123")
        a.findViewById<Button>(R.id.btn_login).performClick()
        // The correct password starts DeviceListActivity and leaves TokenStore logged in.
        await { shadowOf(a).nextStartedActivity?.component?.className == DeviceListActivity::class.java.name }
        assertTrue(TokenStore.isLoggedIn)

        val list = Robolectric.buildActivity(DeviceListActivity::class.java, Intent()).setup().get()
        // Waits until bob's shared car appears, then checks that the user's own three devices are
        // listed too.
        await { StartExample.screenText(list.window.decorView).any { it == "Bob 的小车" } }
        val shown = StartExample.screenText(list.window.decorView)
        assertTrue(shown.containsAll(listOf("小车一号", "GPIO 测试板", "客厅摄像头")))
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        // With a made-up token, the list's request must end in a logout: the token is cleared and
        // LoginActivity is started from the application.
        TokenStore.accessToken = "at-x"
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        await { !TokenStore.isLoggedIn }
        await { shadowOf(list.application).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertEquals(null, TokenStore.accessToken)
    }
}
