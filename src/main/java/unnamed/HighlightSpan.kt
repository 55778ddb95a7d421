/*
 * Applies one highlight rule to a Spannable. The rule pattern's matcher answers whether a match
 * sits at an index and gives its bounds. setRange styles the capture group selected by the rule's
 * start value.
 */
package unnamed

import android.text.Spannable

internal class HighlightSpan constructor(private val highlight: HighlightSpan2, text: Spannable): HighlightMatch(highlight.isWholeWord(), text) {
    private val matcher = highlight.pattern.matcher(text)

    override fun containsIndex(index: Int) = matcher.matchAt(index)

    override val start: Int
        get() = matcher.from()

    override val end: Int
        get() = matcher.to()

    override fun setRange(start: Int, end: Int) {
        val spanStart = matcher.groupStart(highlight.start)
        val spanEnd = matcher.groupEnd(highlight.start)
        applyHighlight(highlight, spanStart, spanEnd, text)
    }
}
