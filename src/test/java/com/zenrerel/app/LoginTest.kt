/*
 * Pressing login before the agreement row is ticked must be refused with a toast asking the user
 * to accept both documents. This test never calls TestKit.serve.
 */
package com.zenrerel.app

import android.widget.Button
import com.zenrerel.app.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun loginRefusedUntilAgreementTicked() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals("请先阅读并同意《服务条款》《隐私政策》", ShadowToast.getTextOfLatestToast())
    }
}
