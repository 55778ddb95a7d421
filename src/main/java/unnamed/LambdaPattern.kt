/*
 * Turns a function from text and offset to a Position into a pattern, so find and lookingAt work
 * by calling it. find tries each offset from start in turn and wraps the first non-null Position
 * as a LambdaMatch.
 */
package unnamed

class LambdaPattern(private val lambda: (CharSequence, Int) -> Position?) : Offsetter() {
    /**
     * Only group 0 exists; any higher group throws IllegalArgumentException, and group 0 is the
     * slice from matchStart until matchEnd.
     */
    inner class LambdaMatch(private val matchStart: Int, private val matchEnd: Int, text: CharSequence) : PatternMatch(this@LambdaPattern, text) {
        override fun start(group: Int): Int {
            if (group > 0) throw IllegalArgumentException("Patterns made from lambdas does'nt support groups")
            return matchStart
        }

        override fun group() = group(0)

        override fun end(group: Int): Int {
            if (group > 0) throw IllegalArgumentException("Patterns made from lambdas does'nt support groups")
            return matchEnd
        }

        override fun group(group: Int): CharSequence {
            if (group > 0) throw IllegalArgumentException("Patterns made from lambdas does'nt support groups")
            return text.subSequence(matchStart, matchEnd)
        }
    }

    override fun find(text: CharSequence, start: Int): PatternMatch? {
        for (i in start until text.length) {
            val match = lambda(text, i)
            if (match != null) {
                return LambdaMatch(match.start, match.end, text)
            }
        }
        return null
    }

    override fun lookingAt(start: Int, text: CharSequence) = lambda(text, start) != null

    /**
     * Two patterns are equal only when their lambdas are equal, and hashCode is taken from the
     * same lambda.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LambdaPattern) return false
        return lambda == other.lambda
    }

    override fun hashCode() = lambda.hashCode()
    override fun toString(): String {
        return "LogicPattern:$lambda"
    }
}
