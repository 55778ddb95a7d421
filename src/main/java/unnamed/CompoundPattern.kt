/*
 * Combines several Offsetter patterns into one that reports, on each search, the earliest
 * non-empty match found by any of them. find asks every sub-pattern in list order, keeps the
 * lowest start, and wraps the winner in a CompoundMatch. That match delegates positions and groups
 * to the inner match while recording which sub-pattern produced it. The latest result is kept in
 * lastMatch, and CompoundMatcher reports the pattern of its current match.
 */
package unnamed

class CompoundPattern : Offsetter {
    /**
     * Order matters: it decides which pattern wins when two matches start at the same offset, and
     * it is part of equality.
     */
    private val patterns: ArrayList<Offsetter>

    private var lastMatch: PatternMatch? = null

    constructor(patterns: Collection<Offsetter>) {
        this.patterns = ArrayList(patterns)
    }

    /**
     * Views the vararg array as a list; the primary constructor then copies it into its own
     * ArrayList.
     */
    constructor(vararg patterns: Offsetter) : this(patterns.asList())

    override fun matcher(text: CharSequence): CompoundMatcher {
        return createMatcher(text)
    }

    fun addPattern(pattern: Offsetter) {
        patterns.add(pattern)
    }

    fun add(pattern: Offsetter) = addPattern(pattern)

    override fun find(text: CharSequence, fromIndex: Int): PatternMatch? {
        var match: PatternMatch? = null
        var matchedPattern: Offsetter? = null
        var minStart = -1
        for (pattern in patterns) {
            val patternMatch = pattern.find(text, fromIndex)
            if (patternMatch != null) {
                val start = patternMatch.start()
                val end = patternMatch.end()
                // Empty matches are skipped. Example: if A matches 5..8, B matches 3..3 and C
                // matches 3..6, B is ignored and C wins with start 3.
                if (start != -1 && start != end) {
                    // Strict less-than keeps the earlier pattern on ties.
                    if (minStart == -1 || start < minStart) {
                        match = patternMatch
                        matchedPattern = pattern
                        minStart = start
                    }
                }
            }
        }
        if (match != null) {
            match = CompoundMatch(match, matchedPattern!!, text)
        }
        // Overwritten on every call, with null when nothing matched.
        lastMatch = match
        return match
    }

    override fun lookingAt(index: Int, text: CharSequence): Boolean {
        return patterns.any { it.lookingAt(index, text) }
    }

    fun createMatcher(text: CharSequence): CompoundMatcher {
        return CompoundMatcher(text)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is CompoundPattern) {
            // List equality, so the same patterns in another order are not equal.
            patterns == other.patterns
        } else false
    }

    override fun hashCode(): Int {
        return patterns.hashCode()
    }

    override fun toString(): String {
        val builder = StringBuilder("Compund:[")
        if (patterns.isNotEmpty()) {
            for (pattern in patterns) {
                builder.append(pattern).append(", ")
            }

            // Remove the comma at the end.
            builder.delete(builder.length - 2, builder.length)
        }
        return builder.append("]").toString()
    }

    private class CompoundMatch(
        /**
         * The match which matched this text.
         * Used to delegate all match methods for it to this match.
         */
        private val match: PatternMatch,
        /**
         * The pattern which this match matched.
         */
        pattern: Offsetter,
        text: CharSequence
    ) : PatternMatch(pattern, text) {
        override fun start(group: Int): Int {
            return match.start(group)
        }

        override fun end(group: Int): Int {
            return match.end(group)
        }

        override fun group(): CharSequence {
            return match.group()
        }

        override fun group(group: Int): CharSequence? {
            return match.group(group)
        }
    }

    inner class CompoundMatcher(text: CharSequence) : PatternMatcher(this@CompoundPattern, text) {
        fun matchedPattern(): Offsetter {
            // Throws IllegalStateException while the matcher holds no match.
            return match?.pattern ?: throw IllegalStateException("No successful match so far")
        }

        val pattern: Offsetter
            get() = matchedPattern()

        /**
         * The 1-based position of the sub-pattern that made the current match, as the group number
         * of that alternative would be in one alternation regex.
         */
        fun matchedIndex(): Int {
            val matched = matchedPattern()
            return patterns.indexOfFirst { it === matched } + 1
        }
    }
}
