/*
 * Helpers the tests share. serve starts BackendServer, points the app at it and resets its data.
 * await polls a condition while it keeps running the main looper. The view helpers walk the
 * window's whole view tree, and the tap and wait helpers build on that walk. signIn combines open,
 * typing and await to log in exactly as a user would.
 */
package com.zenrerel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.BackendServer
import com.zenrerel.app.ui.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the job tests: the backend stand-in, waiting on the main looper, finding views by text. */
object TestKit {
    fun serve() {
        System.setProperty("zenrerel.api.base", BackendServer.start())
        // Follows start, so every test that calls serve begins from reset server data.
        BackendServer.reset()
    }

    fun await(what: String = "condition", cond: () -> Boolean) {
        // Up to 300 rounds 20 ms apart, about 6 seconds plus the time spent idling. The looper is
        // idled before each check, so callbacks already posted run first.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out waiting for $what")
    }

    fun texts(a: Activity): List<String> = StartExample.screenText(a.window.decorView)

    fun awaitText(a: Activity, text: String) = await("\"$text\" in ${texts(a)}") { texts(a).any { it.contains(text) } }

    /**
     * Lists v and all its descendants in pre-order, hidden views included.
     */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Taps the view that shows [text], or its nearest clickable parent. */
    fun click(a: Activity, text: String) {
        awaitText(a, text)
        // An exact match of the text wins; otherwise the first shown TextView that contains the
        // text is used.
        var v: View? = views(a.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            ?: views(a.window.decorView).first { it is TextView && it.isShown && it.text.contains(text) }
        // Climbs to the nearest ancestor with a click listener. If none has one, v ends as null
        // and the !! below throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** Types into the input whose hint is [hint]. */
    fun type(a: Activity, hint: String, value: String) {
        val et = views(a.window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }
        et.setText(value)
    }

    /**
     * Builds A from an Intent that names A and carries the extras, then runs setup so the activity
     * is created, started and resumed.
     */
    inline fun <reified A : Activity> open(noinline extras: Intent.() -> Unit = {}): A =
        Robolectric.buildActivity(A::class.java, Intent(RuntimeEnvironment.getApplication(), A::class.java).apply(extras))
            .setup().get()

    fun started(a: Activity): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Logs in through LoginActivity as the user does. */
    fun signIn(account: String, password: String = account + "123") {
        // Tokens are cleared first, so the await below can only pass through this login.
        com.zenrerel.app.data.local.TokenStore.clear()
        val a = open<LoginActivity>()
        a.findViewById<EditText>(R.id.et_account).setText(account)
        a.findViewById<EditText>(R.id.et_password).setText(password)
        a.findViewById<LinearLayout>(R.id.agree_container).getChildAt(0).performClick()
        a.findViewById<Button>(R.id.btn_login).performClick()
        await("login") { com.zenrerel.app.data.local.TokenStore.isLoggedIn }
        // Drops the activity the login started, so tests that call started() see only the
        // activities they started themselves.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }
}
