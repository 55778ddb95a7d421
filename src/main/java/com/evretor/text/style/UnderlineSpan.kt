/*
 * Turns on the paint's underline flag; stateless and serializable, so every UnderlineSpan equals
 * every other.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import java.io.Serializable

class UnderlineSpan : AppearanceSpan, Serializable {
    override fun updateAppearance(context: Context, paint: TextPaint) {
        paint.isUnderlineText = true
    }

    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = UnderlineSpan::class.java.simpleName

    /**
     * A type check is enough because there are no fields to compare.
     */
    override fun equals(o: Any?): Boolean = o is UnderlineSpan

    companion object {
        private const val serialVersionUID = 0L
    }
}
