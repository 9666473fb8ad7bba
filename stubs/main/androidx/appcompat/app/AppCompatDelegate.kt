/* Stand-in for androidx.appcompat's AppCompatDelegate: the night modes the app picks, applied to the app's configuration. */
package androidx.appcompat.app

import android.app.UiModeManager
import android.content.res.Configuration

object AppCompatDelegate {
    const val MODE_NIGHT_FOLLOW_SYSTEM = -1
    const val MODE_NIGHT_NO = 1
    const val MODE_NIGHT_YES = 2

    @JvmStatic var defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM
        private set

    /** Records the mode and sets the night bits of every resources object that activities read from. */
    @JvmStatic fun setDefaultNightMode(mode: Int) {
        defaultNightMode = mode
        val app = AppCompatActivity.app ?: return
        val night = when (mode) {
            MODE_NIGHT_YES -> Configuration.UI_MODE_NIGHT_YES
            MODE_NIGHT_NO -> Configuration.UI_MODE_NIGHT_NO
            else -> (app.getSystemService(UiModeManager::class.java)?.nightMode ?: 1)
                .let { if (it == UiModeManager.MODE_NIGHT_YES) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO }
        }
        val res = app.resources
        val cfg = Configuration(res.configuration)
        cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
        @Suppress("DEPRECATION") res.updateConfiguration(cfg, res.displayMetrics)
    }
}
