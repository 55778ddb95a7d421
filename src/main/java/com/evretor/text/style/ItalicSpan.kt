/*
 * Slants text on the paint to fake italics; stateless and serializable, so every ItalicSpan equals
 * every other.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import java.io.Serializable

class ItalicSpan : AppearanceSpan, Serializable {
    override fun updateAppearance(context: Context, paint: TextPaint) {
        // A negative skew leans glyph tops rightward; -0.25 overwrites any earlier skew rather
        // than adding to it.
        paint.textSkewX = -0.25f
    }

    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = ItalicSpan::class.java.simpleName

    override fun equals(o: Any?): Boolean = o is ItalicSpan

    companion object {
        private const val serialVersionUID = 0L
    }
}
