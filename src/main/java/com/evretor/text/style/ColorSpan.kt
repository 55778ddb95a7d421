/*
 * Sets the paint's foreground text color to one fixed value; spans serialize and are equal only
 * when their colors match.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import java.io.Serializable

class ColorSpan(val color: Int) : AppearanceSpan, Serializable {
    override fun updateAppearance(context: Context, paint: TextPaint) {
        paint.color = color
    }

    override fun equals(o: Any?): Boolean {
        return if (o !is ColorSpan) {
            false
        } else color == o.color
    }

    /**
     * The hash ignores color, so all ColorSpans collide while equals still separates them.
     */
    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = ColorSpan::class.java.simpleName

    companion object {
        private const val serialVersionUID = 0L
    }
}
