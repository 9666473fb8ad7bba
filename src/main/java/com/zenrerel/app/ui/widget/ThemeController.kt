/*
 * Maps the stored `UiPrefs.themeMode` onto an AppCompat night mode and a display label; any value
 * other than "light" or "dark" means following the system.
 */
package com.zenrerel.app.ui.widget

import androidx.appcompat.app.AppCompatDelegate
import com.zenrerel.app.data.local.UiPrefs

/** 明/暗/跟随系统 */
object ThemeController {
    fun apply() {
        AppCompatDelegate.setDefaultNightMode(
            when (UiPrefs.themeMode) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    fun label(): String = when (UiPrefs.themeMode) {
        "light" -> "浅色"; "dark" -> "深色"; else -> "跟随系统"
    }
}
