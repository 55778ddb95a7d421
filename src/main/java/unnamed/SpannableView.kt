/*
 * Writable form of SpannedView: setSpan shifts window positions into the source by start, while
 * removeSpan acts on the source directly.
 */
package unnamed

import android.text.Spannable

internal class SpannableView(
	start: Int,
	end: Int,
	text: Spannable,
) : SpannedView(start, end, text), Spannable {

	/**
	 * Every text accessor narrows the same source object to Spannable.
	 */
	val spannable get() = super.spanned as Spannable
	override val spanned get() = spannable
	override val text: CharSequence get() = spannable

	override fun setSpan(what: Any, start: Int, end: Int, flags: Int) {
		spannable.setSpan(what, this@SpannableView.start+start, this@SpannableView.start+end, flags)
	}

	override fun removeSpan(what: Any) {
		spannable.removeSpan(what)
	}

}
