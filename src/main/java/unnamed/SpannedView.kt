/*
 * Presents a window of a Spanned text as a Spanned of its own, converting span positions from
 * source coordinates to window coordinates.
 */
package unnamed

import android.text.Spanned

@Suppress("LeakingThis")
internal open class SpannedView(
	start: Int,
	end: Int,
	text: Spanned,
) : CharSequenceView(start, end, text), Spanned {
	open val spanned get() = super.text as Spanned
	override val text: CharSequence get() = spanned

	override fun getSpanStart(tag: Any): Int {
		val s = spanned.getSpanStart(tag)
		// A start before the window clamps to 0, and a start at or past the window end reports -1.
		// For window 10..20, a span start of 14 gives 4.
		return if (s < this@SpannedView.start) 0 else if (s >= this@SpannedView.end) -1 else s - this@SpannedView.start
	}

	override fun getSpanEnd(tag: Any): Int {
		val s = spanned.getSpanEnd(tag)
		// An end past the window clamps to length, and an end before the window reports -1.
		return if (s < this@SpannedView.start) -1 else if (s > this@SpannedView.end) length else s - this@SpannedView.start
	}

	override fun getSpanFlags(tag: Any): Int = spanned.getSpanFlags(tag)
	override fun <T> getSpans(queryStart: Int, queryEnd: Int, kind: Class<T>): Array<T> {
		// The query bounds are shifted into source coordinates by adding start.
		return spanned.getSpans(start+queryStart, start+queryEnd, kind)
	}

	override fun nextSpanTransition(queryStart: Int, queryEnd: Int, kind: Class<*>?): Int {
		// A transition is looked up only when queryStart lies inside the view; otherwise the
		// result is -1. It is found in source coordinates and given back in the view's.
		return if (0 <= queryStart && length > queryStart) {
			// A queryEnd outside the view is replaced by the view length.
			val queryEnd = if (0 > queryEnd || length < queryEnd) length else queryEnd
			spanned.nextSpanTransition(
				this@SpannedView.start+queryStart,
				this@SpannedView.start+queryEnd, kind
			) - this@SpannedView.start
		} else -1
	}
}
