/*
 * Turns on the paint's strikethrough flag; stateless and serializable, so every StrikethroughSpan
 * equals every other.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import java.io.Serializable

class StrikethroughSpan : AppearanceSpan, Serializable {
    override fun updateAppearance(context: Context, paint: TextPaint) {
        paint.isStrikeThruText = true
    }

    /**
     * The class-name hash is the same for all instances, which is consistent with the type-only
     * equals.
     */
    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = StrikethroughSpan::class.java.simpleName

    override fun equals(o: Any?): Boolean = o is StrikethroughSpan

    companion object {
        private const val serialVersionUID = 0L
    }
}
