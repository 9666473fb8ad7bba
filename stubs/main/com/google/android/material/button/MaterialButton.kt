/* Stand-in for Material's MaterialButton (Material is not served here): a platform Button with a rounded, stroked background. */
package com.google.android.material.button

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.widget.Button

class MaterialButton(context: Context) : Button(context) {
    private val shape = GradientDrawable()
    var cornerRadius = 0
        set(v) { field = v; shape.cornerRadius = v.toFloat(); background = shape }
    var strokeWidth = 0
        set(v) { field = v; applyStroke() }
    var strokeColor: ColorStateList? = null
        set(v) { field = v; applyStroke() }

    private fun applyStroke() { shape.setStroke(strokeWidth, strokeColor ?: ColorStateList.valueOf(0)); background = shape }

    override fun setBackgroundColor(color: Int) { shape.setColor(color); background = shape }
}
