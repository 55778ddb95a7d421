/*
 * An italic StyleSpan marked as Span; any two ItalicSpans compare equal.
 */
package com.evretor.app.text.style

import android.graphics.Typeface
import android.text.style.StyleSpan

class ItalicSpan : StyleSpan(Typeface.ITALIC), Span
{
	override fun equals(o: Any?): Boolean {
		return o is ItalicSpan
	}
}
