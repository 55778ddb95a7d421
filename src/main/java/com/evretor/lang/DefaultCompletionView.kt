/*
 * A stock completion row with an icon and an editable label, which a completion can inflate and
 * return from asView.
 */
package com.evretor.lang

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evretor.editor.java.R

@SuppressLint("ViewConstructor")
open class DefaultCompletionView(context: Context) : FrameLayout(context) {
    val iconView: ImageView
    val labelView: TextView

    /**
     * The property setters are renamed for the JVM so that they do not clash with the explicit
     * setIcon and setLabel methods below.
     */
    @set:JvmName("setIcon_")
    var icon: Drawable?
        get() = iconView.getDrawable()
        set(icon) {
            iconView.setImageDrawable(icon)
        }

    @set:JvmName("setLabel_")
    var label: Editable
        get() = labelView.getEditableText()
        set(label) {
            labelView.setText(label, TextView.BufferType.EDITABLE)
        }

    fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    fun setLabel(label: Editable) {
        this.label = label
    }

    init {

        FrameLayout.inflate(context, R.layout.defaultcompletionview, this)
        iconView = findViewById(R.id.completion_icon)
        labelView = findViewById(R.id.completion_label)
        // Starts as an EDITABLE buffer so that getEditableText, which the label getter returns, is
        // not null.
        labelView.setText("", TextView.BufferType.EDITABLE)
    }

}
