/*
 * An abstract range over a Spannable with a reversed flag, whose subclasses supply the bounds;
 * toString returns the covered text, or the default object string if those bounds fail.
 */
package unnamed

import android.text.Spannable

abstract class HighlightMatch(private val reversed: Boolean, @get:JvmName("text_") protected val text: Spannable) {
	
	abstract val start: Int
	
	abstract fun setRange(start: Int, end: Int)
	
	abstract fun containsIndex(idx: Int): Boolean
	
	abstract val end: Int
	
	fun isReversed(): Boolean {
		return reversed
	}
	
	fun getText(): Spannable {
		return text
	}
	
	override fun toString(): String {
		return try {
			text.subSequence(start, end).toString()
		} catch (e: Exception) {
			super.toString()
		}
	}
}
