/*
 * A bold StyleSpan marked as Span; any two BoldSpans compare equal.
 */
package com.evretor.app.text.style

import android.graphics.Typeface
import android.text.style.StyleSpan

class BoldSpan : StyleSpan(Typeface.BOLD), Span
{

	override fun equals(o: Any?): Boolean {
		return o is BoldSpan
	}
}
