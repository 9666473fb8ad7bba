/*
 * Login screen that sends the user straight to the device list when TokenStore already reports a
 * login, and otherwise requires an agreement tick before any login attempt. onCreate wires the
 * inputs and builds the agreement row in code; refreshBox redraws the tick box from the shared
 * agreed flag, and doLogin reads that flag before calling AuthApi.login. On success the tokens and
 * user fields are written to TokenStore before the device list opens, so the next launch takes the
 * early exit.
 */
package com.zenrerel.app.ui.login

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zenrerel.app.R
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.ui.agreement.AgreementActivity
import com.zenrerel.app.ui.devices.DeviceListActivity
import com.zenrerel.app.ui.widget.UiKit

/**
 * 登录页，包括强制用户协议勾选（不勾选不可登录）。
 * 取消勾选仍可查看协议，再点登录才被拦截弹窗。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var account: EditText
    private lateinit var password: EditText
    private lateinit var status: TextView
    private lateinit var agreeBox: TextView
    /**
     * Only the box click flips this flag, and it is not restored from savedInstanceState, so every
     * new creation starts unticked.
     */
    private var agreed = false      // 默认不勾选

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 已登录直接进设备列表
        if (TokenStore.isLoggedIn) {
            // Returning here skips setContentView, so the lateinit views are never assigned on
            // this path.
            startActivity(Intent(this, DeviceListActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_login)

        account = findViewById(R.id.et_account)
        password = findViewById(R.id.et_password)
        status = findViewById(R.id.tv_status)
        findViewById<Button>(R.id.btn_login).setOnClickListener { doLogin() }

        buildAgreeRow()
    }

    /** ☑ 我已阅读并同意《服务条款》与《隐私政策》 */
    private fun buildAgreeRow() {
        val row = findViewById<LinearLayout>(R.id.agree_container)
        agreeBox = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(getColor(R.color.white))
            layoutParams = LinearLayout.LayoutParams(UiKit.dp(this@LoginActivity, 18), UiKit.dp(this@LoginActivity, 18)).apply {
                marginEnd = UiKit.dp(this@LoginActivity, 8)
            }
        }
        // Must run after agreeBox is assigned, because refreshBox reads the lateinit field.
        refreshBox()
        agreeBox.setOnClickListener { agreed = !agreed; refreshBox() }

        val text = TextView(this).apply {
            textSize = 13f
            setTextColor(getColor(R.color.sub))
            // Without LinkMovementMethod the ClickableSpans below would never receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        val sp = SpannableStringBuilder()
        sp.append("我已阅读并同意")
        // Offsets come from the builder's length: the 7-character prefix gives s1 = 7, e1 = 13,
        // then "与" makes s2 = 14, e2 = 20.
        val s1 = sp.length; sp.append("《服务条款》"); val e1 = sp.length
        sp.append("与")
        val s2 = sp.length; sp.append("《隐私政策》"); val e2 = sp.length
        // The argument only selects the tab: 0 opens "terms", anything else "privacy". Both links
        // are drawn in primary without underline, and opening them never changes agreed.
        fun link(color: Int) = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@LoginActivity, AgreementActivity::class.java)
                    .putExtra(AgreementActivity.EXTRA_TAB, if (color == 0) "terms" else "privacy"))
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = getColor(R.color.primary); ds.isUnderlineText = false
            }
        }
        // EXCLUSIVE_EXCLUSIVE keeps text appended at either edge outside the link.
        sp.setSpan(link(0), s1, e1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(link(1), s2, e2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.text = sp

        row.addView(agreeBox); row.addView(text)
    }

    private fun refreshBox() {
        agreeBox.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = UiKit.dp(this@LoginActivity, 5).toFloat()
            // Ticked uses primary for fill and border; unticked uses card fill with an offline
            // border.
            setColor(getColor(if (agreed) R.color.primary else R.color.card))
            setStroke(UiKit.dp(this@LoginActivity, 1),
                getColor(if (agreed) R.color.primary else R.color.offline))
        }
        agreeBox.text = if (agreed) "✓" else ""
    }

    private fun doLogin() {
        if (!agreed) {
            Toast.makeText(this, "请先阅读并同意《服务条款》《隐私政策》", Toast.LENGTH_SHORT).show(); return
        }
        // Only the account is trimmed, so a password of spaces passes the empty check.
        val acc = account.text.toString().trim()
        val pwd = password.text.toString()
        if (acc.isEmpty() || pwd.isEmpty()) {
            Toast.makeText(this, "请输入账号与密码", Toast.LENGTH_SHORT).show(); return
        }
        status.text = "登录中…"
        AuthApi.login(acc, pwd, "android") { r ->
            r.onSuccess { res ->
                if (res == null) { status.text = "登录响应为空"; return@onSuccess }
                TokenStore.accessToken = res.accessToken
                TokenStore.refreshToken = res.refreshToken
                TokenStore.expiresIn = res.expiresIn
                // User fields are written only when present; otherwise earlier stored values
                // remain.
                res.user?.let { TokenStore.userId = it.id; TokenStore.username = it.username }
                startActivity(Intent(this, DeviceListActivity::class.java)); finish()
            }.onFailure { e ->
                status.text = e.message ?: "登录失败"
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
