/*
 * Gives the pattern and delimiter pair value equality, so equal pairs act as one key in sets and
 * maps.
 */
package unnamed

/**
 * <p>Container for a pattern and its delimiter</p>
 */
class DelimitedPattern constructor(val pattern: Offsetter, val delimiter: PatternDelimiter) {

    val regexPair get() = delimiter

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is DelimitedPattern -> pattern == other.pattern && delimiter == other.delimiter
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = pattern.hashCode()
        // Combines both hashes in the usual 31-multiplier form, matching equals.
        result = 31 * result + delimiter.hashCode()
        return result
    }

    override fun toString(): String {
        return "DelimitedPattern(pattern=$pattern, delimiter=$delimiter)"
    }
}
