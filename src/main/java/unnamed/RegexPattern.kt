/*
 * Adapts a Kotlin Regex to the Offsetter contract, wrapping each MatchResult in a RegexMatch that
 * is bound to the searched text.
 */
package unnamed

internal class RegexPattern(private val regex: Regex) : Offsetter() {
	override fun find(text: CharSequence, start: Int): PatternMatch? {
		return regex
			.find(text, start)
			?.let { RegexMatch(it, text) }
	}

	override fun lookingAt(start: Int, text: CharSequence): Boolean {
		// Goes through java.util.regex because region plus lookingAt anchors the match at start
		// without requiring it to reach the end.
		val matcher = regex.toPattern()
			.matcher(text)
		matcher.region(start, text.length)
		return matcher.lookingAt()
	}

	override fun equals(other: Any?): Boolean {
		// Equal when the pattern source and the option set both match, which is consistent with
		// hashCode.
		return (other is RegexPattern) && (regex.pattern == other.regex.pattern) && (regex.options == other.regex.options)
	}

	override fun hashCode(): Int {
		return regex.pattern.hashCode() + regex.options.hashCode()
	}

	override fun toString(): String {
		return "RegexPattern:$regex"
	}

	inner class RegexMatch(private val result: MatchResult, text: CharSequence) :
		PatternMatch(this@RegexPattern, text) {
		override fun start(group: Int) =
			result.groups[group]?.range?.start
				?: throw IllegalArgumentException("Group $group does not exist")

		/**
		 * Kotlin ranges are inclusive, so one is added. A group covering 2..4 reports end 5, the
		 * usual exclusive end.
		 */
		override fun end(group: Int): Int =
			result.groups[group]?.range?.endInclusive?.plus(1)
				?: throw IllegalArgumentException("Group $group does not exist")

		override fun group(): CharSequence {
			return group(0)!!
		}

		override fun group(group: Int): CharSequence? {
			if (result.groups.size < group) throw IllegalArgumentException("Group $group does not exist")
			// An optional group that did not take part has a null entry and yields null instead of
			// throwing.
			return result.groups[group]?.range
				?.let { text.subSequence(it.start, it.last + 1) }
		}
	}
}
