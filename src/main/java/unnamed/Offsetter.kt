/*
 * Abstract matcher contract: find locates a match from a start index, and matches accepts only a
 * match that spans the whole text.
 */
package unnamed

abstract class Offsetter {
	abstract fun find(text: CharSequence, start: Int = 0): PatternMatch?
	abstract fun lookingAt(start: Int, text: CharSequence): Boolean
	abstract override fun hashCode(): Int
	abstract override fun equals(other: Any?): Boolean
	fun matches(text: CharSequence): Boolean {
		val m = find(text)
		// A null find result fails the first comparison, so the result is false.
		return m?.start(0) == 0 && m.end(0) == text.length
	}

	open fun matcher(text: CharSequence): PatternMatcher {
		return PatternMatcher(this, text)
	}
}
