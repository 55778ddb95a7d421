/*
 * Defines a StyleSpan that changes a TextPaint's drawing attributes through updateAppearance.
 */
package com.evretor.text.style

import android.content.Context
import android.text.TextPaint

interface AppearanceSpan : StyleSpan {
    fun updateAppearance(context: Context, paint: TextPaint)
}
