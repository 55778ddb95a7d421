/*
 * Holds a region's start and end patterns and creates new matchers over any given text; equality
 * compares both patterns.
 */
package unnamed

/**
 * <p>Stores patterns for the start and end points of a region of text</p>
 */
class PatternDelimiter constructor(val start: Offsetter, val end: Offsetter) {

    fun findStart(text: CharSequence) = start.matcher(text)
    fun findEnd(text: CharSequence) = end.matcher(text)
    fun matchEnd(text: CharSequence) = findEnd(text)

    val opening get() = start
    val closing get() = end

    override fun equals(other: Any?) = when {
        this === other -> true
        other !is PatternDelimiter -> false
        else -> start == other.start && end == other.end
    }

    /**
     * Each hash is counted twice, giving double the sum, which still agrees with equals.
     */
    override fun hashCode() = start.hashCode() + start.hashCode() + end.hashCode() + end.hashCode()
    override fun toString() = "$start::$end"
}
