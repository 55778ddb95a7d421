/*
 * Keeps completions whose name starts with the typed text or fuzzily matches it. The fuzzy match
 * takes each run of equal characters, case ignored, then jumps to the next word start: an
 * uppercase letter, or the character after '_', '-' or a space.
 */
package unnamed

import com.evretor.lang.Completion

fun filterCompletions(
	completions: List<Completion>, with: CharSequence, ignoreCase: Boolean
): List<Completion> =
	completions.filter { it.name.run { startsWith(with, ignoreCase = ignoreCase) || matchesFuzzy(this, with) } }

fun matchesFuzzy(name: CharSequence, pattern: CharSequence): Boolean {
	var name = name
	if(name.startsWith("print"))
		name = "print" + name.removePrefix("print").toString().trim()
	var pi = 0
	var ni = 0

	fun nextBoundary(from: Int): Int {
		for(i in from until name.length) {
			if(i == 0) return 0      // always start from beginning
			val char = name[i]
			when {
				char.isUpperCase() -> return i
				char == '_' || char == '-' || char == ' ' ->
					return (i + 1).takeIf { name.getOrNull(it)?.isWhitespace() == false } ?: continue
			}
		}
		return -1
	}


	fun matchesAt(): Boolean {
		val nameChar = name.getOrNull(ni)
		val patternChar = pattern.getOrNull(pi)
		return patternChar != null && nameChar != null &&
			nameChar.equals(patternChar, ignoreCase = true)
	}

	mainloop@ while(ni != -1) {
		// pull out all the matching segment cause they're obviously the same word
		if(matchesAt()) {
			ni++
			pi++
			while(matchesAt()) {      // main name char and pattern char are the same
				ni++
				pi++
			}
			ni = nextBoundary(ni)
		} else {
			// A miss is allowed only before the first match; e.g. "gv" on "getValue": 'g' matches,
			// 'e' misses, the jump lands on 'V', which matches 'v', so pi reaches 2 and the name
			// matches.
			if(ni < name.length && pi == 0) {
				ni = nextBoundary(ni + 1)
			} else break@mainloop
		}
	}
	return pi == pattern.length
}

object CompletionFilter {
	fun filter(completions: List<Completion>, with: CharSequence, ignoreCase: Boolean) = filterCompletions(completions, with, ignoreCase)
}
