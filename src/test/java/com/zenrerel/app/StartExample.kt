/*
 * Starts BackendServer and points the app at it through zenrerel.api.base. It then runs
 * LoginActivity through Robolectric's full start-up, and prints the title and the visible texts of
 * the screen.
 */
package com.zenrerel.app

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenrerel.app.ui.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start example: App and LoginActivity start as Android would, and the screen is printed. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        println("backend stand-in: " + backend.BackendServer.start().also { System.setProperty("zenrerel.api.base", it) } +
            "  (accounts alice/alice123, bob/bob123)")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("== ${activity.title} ==")
        println(screenText(activity.window.decorView).joinToString("\n"))
    }

    companion object {
        /**
         * Walks the views depth first and skips any view that is not visible, along with all its
         * children. EditTexts show as [text], or as [hint] when empty; other TextViews, buttons
         * included, show their non-blank text; groups give their children's texts in order.
         */
        fun screenText(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is EditText -> listOf("[${v.text.ifEmpty { v.hint ?: "" }}]")
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { screenText(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
