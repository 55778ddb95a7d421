/*
 * Defines a match's pattern, its text, and each group's start, end and content.
 */
package unnamed

abstract class PatternMatch(val pattern: Offsetter, val text: CharSequence) {
    abstract fun start(group: Int = 0): Int
    abstract fun end(group: Int = 0): Int
    abstract fun group(): CharSequence
    abstract fun group(group: Int): CharSequence?
}
