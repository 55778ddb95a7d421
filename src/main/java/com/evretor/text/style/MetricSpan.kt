/*
 * Defines a StyleSpan that changes a TextPaint's sizing through updateMetrics.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint

interface MetricSpan : StyleSpan {
    fun updateMetrics(context: Context, paint: TextPaint)
}
