/*
 * An abstract range over a Spannable with a reversed flag, whose subclasses supply the bounds;
 * toString returns the covered text, or the default object string if those bounds fail.
 */
package unnamed

import android.text.Spannable

abstract class HighlightMatch(private val reversed: Boolean, private val text: Spannable) {
	
	abstract fun getStart(): Int
	
	abstract fun setRange(start: Int, end: Int)
	
	abstract fun containsIndex(idx: Int): Boolean
	
	abstract fun getEnd(): Int
	
	fun isReversed(): Boolean {
		return reversed
	}
	
	fun getText(): Spannable {
		return text
	}
	
	override fun toString(): String {
		return try {
			text.subSequence(getStart(), getEnd()).toString()
		} catch (e: Exception) {
			super.toString()
		}
	}
}
