/*
 * Applies one highlight rule to a Spannable. The rule pattern's matcher answers whether a match
 * sits at an index and gives its bounds. setRange styles the capture group selected by the rule's
 * group number.
 */
package unnamed

import android.text.Spannable

internal class PatternHighlight constructor(private val highlight: Highlight, text: Spannable): HighlightMatch(highlight.isMultiLine(), text) {
    private val matcher = highlight.pattern.matcher(text)

    override fun findFrom(index: Int) = matcher.matchAt(index)

    override val start: Int
        get() = matcher.from()

    override val end: Int
        get() = matcher.to()

    override fun setRange(start: Int, end: Int) {
        val spanStart = matcher.groupStart(highlight.group)
        val spanEnd = matcher.groupEnd(highlight.group)
        applyHighlight(highlight, spanStart, spanEnd, text)
    }
}
