/*
 * On process start, initialises the token store, UI preferences and API client with the
 * application context, in that order, then applies the theme.
 */
package com.zenrerel.app

import android.app.Application
import android.content.Context
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.local.UiPrefs
import com.zenrerel.app.data.remote.ApiClient
import com.zenrerel.app.ui.widget.ThemeController

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        TokenStore.init(this)
        UiPrefs.init(this)
        ApiClient.init(this)
        ThemeController.apply()
    }
}
