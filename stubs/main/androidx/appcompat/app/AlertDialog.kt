/*
 * Stand-in for androidx.appcompat's AlertDialog (androidx is not served here): a thin wrapper over
 * android.app.AlertDialog and its Builder, with only the members the app calls.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button

/**
 * Unlike androidx's AlertDialog, which is itself a Dialog, this stub only wraps a platform
 * android.app.AlertDialog and cannot be used where a Dialog is expected.
 */
class AlertDialog(private val d: android.app.AlertDialog) {
    val isShowing: Boolean get() = d.isShowing
    fun show() = d.show()
    fun dismiss() = d.dismiss()
    fun setMessage(msg: CharSequence?) = d.setMessage(msg)
    fun getButton(which: Int): Button = d.getButton(which)
    fun setOnShowListener(l: DialogInterface.OnShowListener?) = d.setOnShowListener(l)

    class Builder(context: Context) {
        private val b = android.app.AlertDialog.Builder(context)
        fun setTitle(t: CharSequence?) = apply { b.setTitle(t) }
        fun setMessage(m: CharSequence?) = apply { b.setMessage(m) }
        fun setView(v: View?) = apply { b.setView(v) }
        fun setCancelable(c: Boolean) = apply { b.setCancelable(c) }
        fun setPositiveButton(t: CharSequence?, l: DialogInterface.OnClickListener?) = apply { b.setPositiveButton(t, l) }
        fun setNegativeButton(t: CharSequence?, l: DialogInterface.OnClickListener?) = apply { b.setNegativeButton(t, l) }
        fun setItems(items: Array<out CharSequence>, l: DialogInterface.OnClickListener?) = apply { b.setItems(items, l) }
        fun setSingleChoiceItems(items: Array<out CharSequence>, checked: Int, l: DialogInterface.OnClickListener?) =
            apply { b.setSingleChoiceItems(items, checked, l) }
        fun setOnCancelListener(l: DialogInterface.OnCancelListener?) = apply { b.setOnCancelListener(l) }
        fun create() = AlertDialog(b.create())
        fun show() = create().apply { show() }
    }
}
