/*
 * Stand-in for androidx.appcompat's AppCompatActivity (androidx is not served here): a platform Activity
 * with the activity-result registration the app uses, delivered through onActivityResult.
 */
package androidx.appcompat.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class AppCompatActivity : Activity() {
    private val pending = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        app = application
        super.onCreate(savedInstanceState)
    }

    /**
     * Unlike androidx, which throws when registration comes after the activity has started, this
     * stub registers at any time, keyed by request code 0x7000 plus the count of earlier
     * registrations.
     */
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
        val code = 0x7000 + pending.size
        pending[code] = { rc, data -> callback.onActivityResult(contract.parseResult(rc, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = startActivityForResult(contract.createIntent(this@AppCompatActivity, input), code)
        }
    }

    @Deprecated("platform callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pending[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    companion object { internal var app: Application? = null }
}
