/*
 * Sets an absolute text size in a chosen unit, sp by default; spans serialize and compare on both
 * size and unit.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint
import android.util.TypedValue
import java.io.Serializable

class SizeSpan(val size: Float, val type: Int = TypedValue.COMPLEX_UNIT_SP) : MetricSpan, Serializable {
    override fun updateMetrics(context: Context, paint: TextPaint) {
        val metrics = context.resources.displayMetrics
        // Converts to pixels and replaces the old size: 12 sp at density 2 and font scale 1 gives
        // 24px.
        paint.textSize = TypedValue.applyDimension(type, size, metrics)
    }

    override fun equals(o: Any?): Boolean {
        return if (o !is SizeSpan) {
            false
        } else size == o.size && type == o.type
    }

    override fun hashCode(): Int = toString().hashCode()
    override fun toString(): String = SizeSpan::class.java.simpleName

    companion object {
        private const val serialVersionUID = 0L
    }
}
