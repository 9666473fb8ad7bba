/*
 * Keeps two UI choices as strings in one private preferences file, falling back to "system" and
 * "dir" when a key is unset.
 */
package com.zenrerel.app.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * UI 偏好持久化（SharedPreferences）。
 * 使用前须先调用 [init]。
 */
object UiPrefs {
    private const val PREF = "zenrerel_ui"
    private const val K_THEME_MODE = "theme_mode"
    private const val K_CTRL_MODE = "ctrl_mode"

    /**
     * Assigned only by init, so any getter or setter called before init throws because the
     * lateinit field is still unset.
     */
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /** 主题偏好，默认 system。 */
    var themeMode: String
        get() = prefs.getString(K_THEME_MODE, "system") ?: "system"
    /**
     * apply writes to disk in the background, and the setters store any string without checking
     * it.
     */
        set(v) { prefs.edit().putString(K_THEME_MODE, v).apply() }

    /** 控制模式，默认 dir。 */
    var ctrlMode: String
        get() = prefs.getString(K_CTRL_MODE, "dir") ?: "dir"
        set(v) { prefs.edit().putString(K_CTRL_MODE, v).apply() }
}
