/*
 * Keeps syntax-highlight spans in the editor's visible range up to date using three background
 * threads. The threads are highlighting (adds missing spans), cleaning (removes spans, every 300
 * ms) and adjusting (merges outdated spans). Each thread runs a HighlightTask loop that builds a
 * list of closures off the UI thread from the current visible offsets, then posts that list to the
 * editor, where it changes the live text. The paused, highlightingEnabled and started flags are
 * shared with those loops. updateThreads starts the threads once and later only interrupts them,
 * which wakes a loop blocked in its wait so it runs another pass.
 */
package unnamed

import android.text.SpannableString
import android.util.Log
import com.evretor.editor.EditorView

class EditorHighlighter(private val editorView: EditorView) {

    private val highlightTask = HighlightTask("highlightning", 0) {
        buildHighlightTasks(this.firstVisibleOffset, lastVisibleOffset)
    }

    /**
     * The 300 ms interval is slept before every cleaning pass, while the other two tasks pass 0.
     */
    private val cleaningTask = HighlightTask("cleaning", 300) {
        buildCleaningTasks(firstVisibleOffset to lastVisibleOffset)
    }

    private val adjustingTask = HighlightTask("adjusting", 0) {
        buildAdjustingTasks(this.firstVisibleOffset, lastVisibleOffset)
    }

    /**
     * A Thread can be started only once, so updateThreads uses the started flag to call start a
     * single time and afterwards only interrupts.
     */
    private val highlightThread = Thread(highlightTask)
    private val cleaningThread = Thread(cleaningTask)
    private val adjustingThread = Thread(adjustingTask)

    /* Whether the highlighting threads should stop */
    private var paused = false
    /* Whether the highlighting algorithm should run */
    private var highlightingEnabled = true
    /* Whether the highlighting threads have been started */
    private var started = false
    /* Passing this interval makes a thread wait until it is interrupted */
    val waitToken: Long = -1

    /**
     * A loop that sees paused returns and its thread ends. started stays true, so later
     * updateThreads calls only interrupt.
     */
    fun pause() {
        paused = true
        updateThreads()
    }

    /**
     * Turning highlighting back on interrupts the threads, which wakes loops parked in waitOn
     * while it was off.
     */
    fun enable() {
        if (highlightingEnabled) return

        highlightingEnabled = true
        updateThreads()
    }

    /**
     * Every Highlight in the whole text is removed on the calling thread before the flag is
     * cleared. Loops then drop any actions they have already built (the check after callable) or
     * posted (the check in the posted batch) and park.
     */
    fun disable() {
        if (!highlightingEnabled) return

        val spannable = editorView.text
        spannable.getSpans(0, spannable.length,
                Highlight::class.java).forEach { it.remove(spannable) }
        highlightingEnabled = false
    }

    /**
     * The first call starts the threads; later calls make them recompute for the current visible
     * range.
     */
    fun refresh() {
        updateThreads()
    }

    // The names EditorView and the windows call
    fun update() = refresh()

    fun highlight() = refresh()

    fun start() = refresh()

    fun release() = pause()

    fun stop() = pause()

    val firstVisibleOffset get() = editorView.firstVisibleLineStart

    val lastVisibleOffset get() = editorView.lastVisibleLineEnd

    private val highlights
        get() = editorView.highlights

    private val delimitedHighlights
        get() = editorView.delimitedHighlights

    /**
     * Does nothing while highlighting is disabled, so disable followed by refresh neither starts
     * nor wakes threads; pause still wakes them, so that they end.
     */
    private fun updateThreads() {
        if (!highlightingEnabled && !paused) return

        if (started || paused) {
            highlightThread.interrupt()
            cleaningThread.interrupt()
            adjustingThread.interrupt()
        } else {
            highlightThread.start()
            cleaningThread.start()
            adjustingThread.start()
            started = true
        }
    }

    /**
     * Matching runs on a SpannableString copy, so spans created while matching never touch the
     * live editable. Only the differences are returned as closures to be run later on the main
     * thread.
     */
    private fun buildHighlightTasks(startOffset: Int, endOffset: Int): List<() -> Unit> {
        val tasks = ArrayList<() -> Unit>()
        val editable = editorView.text
        val spannable = SpannableString(editable.toString())

        val allMatches = toMatches(highlights, spannable) +
                groupMatches(delimitedHighlights, spannable)

        // Narrows every match to the visible range before its spans are read back from the copy.
        adjustSpansInRange(allMatches, startOffset, endOffset)

        val spanList = spannable.getSpans(
                startOffset, endOffset, Highlight::class.java)

        for (span in spanList) {
            val spanStart = spannable.getSpanStart(span)
            val spanEnd = spannable.getSpanEnd(span)

            var alreadySpanned = false
            // Only existing spans that begin at the same offset count. For example, a new span at
            // 10..15 beside an existing span at 10..20 marks the position as spanned, so nothing
            // new is applied.
            for (existingSpan in editable.getSpans(
                    spanStart, spanEnd, Highlight::class.java)) {
                if (spanStart == editable.getSpanStart(existingSpan)) {
                    if (span == existingSpan && span.color != existingSpan.color) {
                        tasks.add { existingSpan.remove(editable) }
                    } else {
                        alreadySpanned = true
                    }
                }
            }

            if (!alreadySpanned)
                tasks.add {
                    span.apply(editable, spanStart, spanEnd)
                }
        }

        return tasks
    }

    /**
     * Runs two passes. The first walks only multi-line matches that start before startOffset,
     * recording the end of any that reaches into the range. The second pass over all matches
     * starts from there. For example, with startOffset 100 and a multi-line match 80..130, the
     * second pass begins at 130.
     */
    private fun adjustSpansInRange(allMatches: Collection<HighlightMatch>, startOffset: Int, endOffset: Int) {
        var lastMultiLineMatchEnd: Int? = null
        val multiLineMatches = allMatches.filter { it.isMultiLine() }

        var i = 0
        while (i < startOffset) {
            val match = multiLineMatches.nextMatch(i)
            if (match == null || match.start >= startOffset) break

            if (match.end > startOffset) {
                lastMultiLineMatchEnd = match.end
            }

            match.setRange(startOffset, endOffset)
            // Stepping by one when the match ends at i keeps the loop from returning the same
            // match forever; otherwise it jumps to the match end.
            i = if (i == match.end) i + 1 else match.end
        }

        i = lastMultiLineMatchEnd ?: startOffset

        while (i < endOffset) {
            val match = allMatches.nextMatch(i)
            if (match == null || match.start >= endOffset) break

            match.setRange(startOffset, endOffset)
            i = if (i == match.end) i + 1 else match.end
        }
    }

    /**
     * Reads spans from the live text on this background thread; mergeOverlaps runs later on the
     * main thread.
     */
    private fun buildAdjustingTasks(startOffset: Int, endOffset: Int): List<() -> Unit> {
        val spannable = editorView.text
        val tasks = ArrayList<() -> Unit>()

        for (span in spannable.getSpans(startOffset, endOffset,
                Highlight::class.java)) {
            if (span.isOutdated(spannable)) {
                tasks.add { span.mergeOverlaps(spannable) }
            }
        }

        return tasks
    }

    /**
     * Scans every span in the whole text, not only the visible ones, but the check below needs the
     * span to be in range and at a beginning.
     */
    private fun buildCleaningTasks(range: Pair<Int, Int>) = range.let { (startOffset, endOffset) ->
        val editable = editorView.text
        // Delimited regions are indexed once per pass and shared by all non-delimited spans.
        val delimitersAndRanges = indexDelimitedHighlights(editable)

        val tasks = ArrayList<() -> Unit>()

        for (span in editable.getSpans(0, editable.length,
                Highlight::class.java)) {

            val spanStart = editable.getSpanStart(span)
            val spanEnd = editable.getSpanEnd(span)

            val match = inRange(spanStart, spanEnd, startOffset, endOffset)
                    && span.isBeginningOf(editable)

            val stillValid = if (match) {
                // Walks each start match and its end, so couldMatch turns true once the span falls
                // inside one such region.
                if (isDelimited(span)) {
                    val regexPair = delimitedHighlights[span]!!
                    val startGroups = regexPair.findStart(editable)
                    val endOfStartGroups = regexPair.findEnd(editable)

                    var i = 0
                    var couldMatch = false
                    // With no end match, the region runs to the text end, and setting i to the
                    // length stops the loop.
                    while (i < editable.length && startGroups.matchAt(i)) {
                        val startOffset = startGroups.groupStart()
                        val endOffset =
                                if (endOfStartGroups.matchAt(startGroups.groupEnd())) {
                                    i = endOfStartGroups.groupEnd()
                                    endOfStartGroups.groupEnd()
                                } else {
                                    i = editable.length
                                    editable.length
                                }

                        if (inRange(spanStart, spanEnd, startOffset, endOffset)) {
                            couldMatch = true
                            break
                        }
                    }
                    couldMatch
                } else !isInsideDelimiter(spanStart, spanEnd, delimitersAndRanges)
            } else {
                false
            }

            // Removal is queued whenever stillValid is false, which includes every span where
            // match was false.
            if (!stillValid) {
                tasks.add { span.remove(editable) }
            }
        }
        tasks
    }

    /**
     * Maps each delimited region (start, end) to its RegexPair. Starts are found with one compound
     * pattern of all start regexes, and an end is searched from each start's end. For example, a
     * start at 5 whose end match ends at 20 gives key 5 to 20, and an unterminated start runs to
     * sp.length.
     */
    private fun indexDelimitedHighlights(sp: CharSequence): Map<Pair<Int, Int>, RegexPair> {
        val foundRanges = HashMap<Pair<Int, Int>, RegexPair>()
        val pairs = delimiterPairs(delimitedHighlights)

        val startPatternMatcher = CompoundPattern(
                pairs.map { it.start }).createMatcher(sp)

        var i = 0
        while (startPatternMatcher.matchAt(i)) {
            // The pattern is found by identity, relying on the compound pattern returning the same
            // objects held by pairs.
            val regexPair = pairs.firstOrNull { it.start === startPatternMatcher.matchedPattern() }!!
            val endPatternMatcher = regexPair.findEnd(sp)

            val startIndex = startPatternMatcher.groupStart()
            val endIndex =
                    if (endPatternMatcher.matchAt(startPatternMatcher.groupEnd())) {
                        // The end is searched after the start match and the next start after the
                        // end match, so an end that reads as a start is not taken for one.
                        i = endPatternMatcher.groupEnd()
                        endPatternMatcher.groupEnd()
                    } else {
                        i = sp.length
                        sp.length
                    }
            foundRanges[startIndex to endIndex] = regexPair
        }
        return foundRanges
    }

    /* Only the span's start offset is checked against each delimited range */
    private fun isInsideDelimiter(spanStart: Int, spanEnd: Int,
                                  delimiterRanges: Map<Pair<Int, Int>, RegexPair>): Boolean {
        for ((rangeStart, rangeEnd) in delimiterRanges.keys) {
            // Ranges are half-open, so a span starting exactly at rangeEnd is outside.
            if (rangeStart <= spanStart && rangeEnd > spanStart) {
                return true
            }
        }
        return false
    }

    private fun isDelimited(span: Highlight) = span in delimitedHighlights.keys

    /**
     * The first exception stops the rest of the batch, and the remaining closures are skipped.
     */
    private fun runTasks(tasks: List<() -> Unit>) {
        try {
            for (task in tasks) {
                task()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An interrupt ends the sleep or wait silently, and the exception clears the thread's
     * interrupted status.
     */
    private fun sleepOrWait(interval: Long) {
        try {

            if (interval != waitToken) {
                Thread.sleep(interval)
            } else {
                // A fresh object is waited on, which no other code holds a reference to.
                waitOn(Any())
            }

        } catch (ignored: InterruptedException) {
        }
    }

    /**
     * Each instance is the body of one of the three threads and loops until paused.
     */
    private inner class HighlightTask internal constructor(
            val taskName: String,
            private val interval: Long,
            private val callable: () -> List<() -> Unit>) : Runnable {

        override fun run() {
            while (true) {
                sleepMillis(interval)
                try {
                    if (paused) return

                    if (!highlightingEnabled) {
                        waitOn()
                        continue
                    }

                    // Before the editor has a layout, the loop retries every 500 ms.
                    if (editorView.layout == null) {
                        sleepOrWait(500)
                        continue
                    }

                    val actions = ArrayList<() -> Unit>()
                    val time = nowMillis()

                    actions.addAll(callable())

                    Log.i(HighlighterTag.TAG,
                            "$taskName took ${nowMillis() - time} ms")

                    // Checked again because disable may run while callable is building, and the
                    // built actions are then dropped.
                    if (!highlightingEnabled) continue

                    if (actions.isNotEmpty()) {
                        // After posting, the loop goes round again at once, so it keeps rebuilding
                        // until a pass yields no actions.
                        editorView.post {
                            // disable may have run since the batch was posted; its spans are dropped
                            if (!highlightingEnabled) return@post
                            val time2 = nowMillis()

                            runTasks(actions)

                            Log.i(HighlighterTag.TAG, "Performing the " +
                                    "$taskName on the main thread took " +
                                    "${nowMillis() - time2} ms")
                        }
                        continue
                    }

                    // interrupted() clears the flag, so an interrupt that came during the pass
                    // causes another pass instead of a wait.
                    if (Thread.interrupted()) {
                        continue
                    }
                    sleepOrWait(waitToken)

                } catch (e: InterruptedException) {
                    // Interrupts thrown from the loop body cause a 250 ms pause before the next
                    // pass.
                    sleepOrWait(250)
                } catch (e: Exception) {
                    e.printStackTrace()
                    sleepOrWait(500)
                }
            }
        }
    }
}
