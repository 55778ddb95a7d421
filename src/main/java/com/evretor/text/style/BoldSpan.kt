/*
 * Enables the paint's synthetic bold flag; spans carry no state, serialize, and every BoldSpan
 * equals every other.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import java.io.Serializable

class BoldSpan : AppearanceSpan, Serializable {
    override fun updateAppearance(context: Context, paint: TextPaint) {
        paint.isFakeBoldText = true
    }

    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String {
        return BoldSpan::class.java.simpleName
    }

    /**
     * There are no fields, so a type check suffices and agrees with the shared hash.
     */
    override fun equals(o: Any?): Boolean = o is BoldSpan

    companion object {
        private const val serialVersionUID = 0L
    }
}
