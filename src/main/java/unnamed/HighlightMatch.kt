/*
 * An abstract range over a Spannable with a multi-line flag, whose subclasses supply the bounds;
 * toString returns the covered text, or the default object string if those bounds fail.
 */
package unnamed

import android.text.Spannable

abstract class HighlightMatch(private val multiLine: Boolean, @get:JvmName("text_") protected val text: Spannable) {
	
	abstract val start: Int
	
	abstract fun setRange(start: Int, end: Int)
	
	abstract fun findFrom(index: Int): Boolean
	
	abstract val end: Int
	
	fun isMultiLine(): Boolean {
		return multiLine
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
