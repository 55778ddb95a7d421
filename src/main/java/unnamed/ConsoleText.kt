/*
 * Text helpers of the JavaScript console: applySpan sets the span made by the block over the
 * whole text and returns the text; normalize shortens a console message's "sourceUrl:line" to the
 * file name and line; currentTimeMillis is the clock of DimensionUtils.nowMillis (console message
 * times are compared with it); dpToPixels converts dp to pixels.
 */
package unnamed

import android.content.Context
import android.text.Spannable
import android.text.Spanned

fun <T : Spannable> T.applySpan(span: () -> Any): T {
	setSpan(span(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
	return this
}

fun String.normalize(): String = substringAfterLast('/')

fun currentTimeMillis(): Long = DimensionUtils.nowMillis()

fun Context.dpToPixels(dp: Int): Float = DimensionUtils.dpToPx(this, dp)
