/*
 * Scales the paint's current text size by a whole-number percentage; spans serialize and are equal
 * when their percentages match.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import java.io.Serializable

class RelativeSizeSpan(val proportion: Int) : MetricSpan, Serializable {

    override fun updateMetrics(context: Context, paint: TextPaint) {
        // This multiplies rather than sets: 150 turns 20px into 30px, applying it twice gives
        // 45px, and 0 yields size zero.
        paint.textSize *= proportion / 100f
    }

    override fun equals(o: Any?): Boolean {
        return if (o !is RelativeSizeSpan) {
            false
        } else proportion == o.proportion
    }

    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = RelativeSizeSpan::class.java.simpleName

    companion object {
        private const val serialVersionUID = 0L
    }
}
