/*
 * Highlights a region opened by a start pattern and closed by an end pattern, styling only inner
 * highlight matches inside it. findFrom finds and caches the region bounds that start and end
 * read, so it must run before them or setRange.
 */
package unnamed

import android.text.Spannable

internal class DelimitedHighlight constructor(highlights: List<Highlight>,
                                               delimiter: PatternDelimiter,
                                               text: Spannable): HighlightMatch(true, text) {
    private val startMatcher = delimiter.findStart(text)
    private val endMatcher = delimiter.findEnd(text)
    private val highlights = highlights.map { PatternHighlight(it, text) }

    override fun findFrom(index: Int): Boolean {
        // With a region cached, indexes up to its start return true without rematching; an index
        // past it clears the cache and returns false.
        // From the region's end the next start is searched after its end match, which may read as
        // a start too
        if (startMatcher.matchAt(if (index == endCache) endMatcher.to() else index) && (startCache == null || startCache!! <= index)) {
            startCache = startMatcher.to()
            endCache = when {
                // startCache is assigned first because start reads it. The region ends where the
                // end pattern matches at the region start, otherwise at the text's end.
                endMatcher.matchAt(this@DelimitedHighlight.start) -> endMatcher.from()
                else -> this@DelimitedHighlight.text.length
            }
        } else if (startCache == null || startCache!! < index) {
            startCache = null
            endCache = null
            return false
        }

        return true
    }

    private var startCache: Int? = null
    private var endCache: Int? = null

    override val start: Int
        get() = startCache!!

    override val end: Int
        get() = endCache!!

    override fun setRange(start: Int, end: Int) {
        if (!SpanRangeUtils.rangeContains(this@DelimitedHighlight.start, this@DelimitedHighlight.end, start, end)) {
            return
        }

        var position = this@DelimitedHighlight.start
        while (position < this@DelimitedHighlight.end) {
            val lastSpan = matchAt(highlights, position) ?: break
            if (lastSpan.start >= this@DelimitedHighlight.end) {
                break
            }

            lastSpan.setRange(start, end)
            val nextPosition = lastSpan.end
            when {
                // A zero-length match leaves the end unchanged, so stepping by one keeps the loop
                // moving.
                position != nextPosition -> position = nextPosition
                else -> ++position
            }
        }
    }
}
