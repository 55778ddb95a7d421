/*
 * Returns a view over the text instead of a copy, choosing the richest view type that the text
 * supports.
 */
package unnamed

import android.text.Spannable
import android.text.Spanned

fun subSequence(range: IntRange, text: CharSequence): CharSequence {
	return subSequence(range.start, range.sizeInclusive, text)
}

fun subSequence(start: Int, end: Int, text: CharSequence): CharSequence {
	// Spannable is tested before Spanned because every Spannable is also a Spanned.
	return when (text) {
		is Spannable -> SpannableView(start, end, text)
		is Spanned -> SpannedView(start, end, text)
		else -> CharSequenceView(start, end, text)
	}
}
