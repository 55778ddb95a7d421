/*
 * Lays out editor text as tiles of up to 100 lines and flattens their TextLine objects into one
 * cached list. It converts between screen coordinates, lines and character offsets using the
 * editor view's padding, scroll and gutter width. draw renders only the tiles that overlap the
 * viewport, drawing line numbers first. Watchers attached to a Spannable text lay the text out
 * again after each edit, scroll the view to follow the Cursor span, and request a redraw when
 * style or canvas spans change.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.text.Editable
import android.text.SpanWatcher
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.util.Log
import com.evretor.text.Cursor
import com.evretor.text.EditorView
import com.evretor.text.style.CanvasSpan
import com.evretor.text.style.MetricSpan
import com.evretor.text.style.StyleSpan

class TextLayout(
    private val editorView: EditorView,
    text: CharSequence
) {

    private val text: CharSequence

    /**
     * The text layout in this view.
     * Consecutive lines in a text layout must have sequential offsets.
     */
    private var tiles: List<TextTile>
    /**
     * One density-independent pixel converted to pixels, used as extra spacing in the line-number
     * width.
     */
    private val unitSize: Float

    /**
     * A list of the last tiles that were drawn.
     */
    private var lastDrawnTiles: List<TextTile> = emptyList()

    /**
     * The last cached lines in this layout.
     */
    private var cachedLines: List<TextLine>? = null

    /**
     * Both watchers must be declared above the init block, which attaches them; declared below it,
     * they would still be null when it runs.
     */
    private val textWatcher = TextChangeWatcher()

    private val spanWatcher = SpanChangeWatcher()

    /*
     * INITIALIZATIONS ================================================================================================
     */
    init {
        this.text = text
        tiles = splitTiles(text)
        unitSize = dipToPixels(context, 1)

        if (text is Spannable) {
            text.setWholeSpan(textWatcher)
            text.setWholeSpan(spanWatcher)
        }
    }

    /**
     * Read from the view on each access, so it is usable even before other properties are
     * initialised.
     */
    val context: Context
        get() = editorView.context

    private val lineNumbers = LineNumbers()

    fun getEditorView(): EditorView {
        return editorView
    }

    fun getText(): CharSequence {
        return text
    }

    fun getTiles(): List<TextTile> {
        return tiles
    }

    fun getPaint(): TextPaint {
        return editorView.paint
    }

    /**
     * Tile heights exclude padding, so top and bottom padding are added here; the finally block
     * logs the timing even if a tile throws.
     */
    fun totalHeight(): Int {
        val start = nowMillis()
        try {
            return tiles.sumOf { it.textHeight } + getPaddingTop() + getPaddingBottom()
        } finally {
            Log.i(SpanRangeUtils.getTag(), "Calculating height took " + (nowMillis() - start) + " ms")
        }
    }

    fun getDefaultTextHeight(): Int {
        return editorView.defaultTextHeight
    }

    fun isLineNumbersEnabled(): Boolean {
        return editorView.lineNumbersEnabled
    }

    /**
     * Each call recomputes the width through numbersWidth, scanning all MetricSpans; it is 0 when
     * numbers are off.
     */
    fun getLineNumbersWidth(): Float {
        return if (isLineNumbersEnabled()) lineNumbers.numbersWidth else 0.0f
    }

    /**
     * Built once from the tiles; TextChangeWatcher clears it when it lays the text out again.
     */
    fun lines() = getLines()

    fun horizontalOffset() = getLineNumbersWidth()

    fun contentHeight() = totalHeight()

    /** The stroke width of the view's paint: one density-independent pixel. */
    fun strokeWidth() = unitSize

    fun getLines(): List<TextLine> {
        val lines = cachedLines
        if (lines != null) return lines
        val newLines = ArrayList<TextLine>()
        for (tile in tiles) {
            newLines.addAll(tile.lines)
        }
        cachedLines = newLines
        return newLines
    }

    fun getLineCount(): Int {
        return getLines().size
    }

    fun getUnitSize(): Float {
        return unitSize
    }

    fun getPaddingLeft(): Int {
        return editorView.getPaddingLeft()
    }

    fun getPaddingTop(): Int {
        return editorView.getPaddingTop()
    }

    fun getPaddingBottom(): Int {
        return editorView.getPaddingBottom()
    }

    fun getScrollX(): Int {
        return editorView.getScrollX()
    }

    fun getScrollY(): Int {
        return editorView.getScrollY()
    }

    fun getLineAt(y: Float): Int {
        val newY = y - getPaddingTop()

        // Add up all the lines' heights and see what number is bigger
        val lines = getLines()

        var cumulativeHeight = 0.0
        for (textLine in lines) {
            cumulativeHeight += textLine.height
            if (cumulativeHeight > newY) return textLine.lineNumber
        }

        // Return the last line
        return lines.size - 1
    }

    fun getLineOfOffset(offset: Int): Int {
        return SpanRangeUtils.lineNumberAt(offset, text)
    }

    /**
     * Returns the offset at a particular line and X coordinate.
     */
    fun getOffsetAt(x: Float, lineNumber: Int): Int {
        // Example: padding left 8, gutter 40 and x 60 give 12 px into the line, and the result is
        // the line's start in the text plus the offset found at 12; line.start counts from its tile.
        val newX = x - getPaddingLeft() - getLineNumbersWidth()
        // X falls inside the padding or the line-number gutter.
        if (newX < 0) return -1
        val line = getLine(lineNumber)
        return if (line != null) {
            SpanRangeUtils.lineStartOffset(lineNumber, text) + line.offsetForX(newX)
        } else -1
    }

    /**
     * Inverse of getOffsetAt: padding plus gutter width plus the width of the line's text up to
     * the offset; -1 when the line is not found.
     */
    fun getXOfOffset(offset: Int): Float {
        val line = getLine(getLineOfOffset(offset))
        return if (line != null) {
            getPaddingLeft() + getLineNumbersWidth() + line.measureWidthTo(offset - SpanRangeUtils.lineStartOffset(line.lineNumber, text))
        } else -1f
    }

    fun getYOfLine(line: Int): Float {
        val textLine = getLine(line)
        return if (textLine != null) textLine.y else -1f
    }

    /**
     * Walks the tiles, keeping the count of lines before each one. Example: with 100-line tiles,
     * index 150 passes the first tile (100 > 150 fails), then 200 > 150 selects lines[50] of the
     * second. Returns null past the last line.
     */
    fun getLine(index: Int): TextLine? {
        var tileIndex = 0
        for (tile in tiles) {
            if (tile.lines.size + tileIndex > index) {
                return tile.lines[index - tileIndex]
            }
            tileIndex += tile.lines.size
        }
        return null
    }

    /**
     * Truncates to whole pixels and tests the point against the horizontal span from scrollX to
     * scrollX plus the view width.
     */
    fun isXVisible(x: Float): Boolean {
        val ix = x.toInt()
        return SpanRangeUtils.rangeContains(
            ix,
            ix,
            getScrollX(),
            getScrollX() + editorView.getWidth()
        )
    }

    fun isYVisible(y: Float): Boolean {
        val iy = y.toInt()
        return SpanRangeUtils.rangeContains(
            iy,
            iy,
            getScrollY(),
            getScrollY() + editorView.getHeight()
        )
    }
    /*
     * LAYOUT CALCULATION METHODS =====================================================================================
     */
    /**
     * Splits the text into multiple tiles.
     * Each tile ends after 100 lines; the last one holds the lines left.
     * This allows for a smooth performance even with large files.
     *
     * @return the split tiles
     */
    private fun splitTiles(text: CharSequence): ArrayList<TextTile> {
        if (text.length == 0) {
            return ArrayList()
        }
        val tiles = ArrayList<TextTile>()
        val textLength = text.length
        var lineCount = 0
        var start = 0
        // Each tile covers from start up to the index of its 100th newline; the next tile begins
        // just after that newline.
        for (index in 0 until textLength) {
            if (text[index] == '\n') {
                lineCount++
                if (lineCount == 100) {
                    val tile = TextTile(this, start, index)
                    tiles.add(tile)
                    start = index + 1
                    lineCount = 0
                }
            }
        }
        tiles.add(TextTile(this, start, textLength))
        return tiles
    }

    /*
 * DRAWING METHODS
 */
    fun draw(canvas: Canvas) {
        val start = nowMillis()

        // Determine what tiles to draw
        val startY = Math.max(editorView.getScrollY(), 0)
        // Negative scroll is clamped to 0, so the viewport window starts at the top of the
        // content.
        val endY = startY + editorView.getHeight()
        var tilesY = 0f
        var startTile = -1
        var endTile = tiles.size
        var startTileY = -1f
        // tilesY is the running bottom of each tile. Example: with 2000 px tiles, scroll 3500 and
        // height 1000, tile 1 ends at 4000 ≥ 3500 and is first, with top 2000; tile 2 ends at 6000
        // ≥ 4500, so tiles 1 and 2 are drawn.
        for (i in tiles.indices) {
            val tile = tiles[i]
            tilesY += tile.textHeight.toFloat()

            // Only add tiles that are in the range draw.
            if (startTile == -1) {
                if (tilesY >= startY) {
                    startTileY = tilesY - tile.textHeight
                    startTile = i
                }
            }
            // The loop stops at the first tile reaching the viewport bottom; endTile is exclusive
            // for subList.
            if (tilesY >= endY) {
                endTile = i + 1
                break
            }
        }
        // No tile reaches the viewport (no text, or scrolled below it): nothing is drawn.
        val visibleTiles = if (startTile == -1) emptyList() else tiles.subList(startTile, if (endTile == -1) tiles.size else endTile)
        Log.i(
            SpanRangeUtils.getTag(),
            "Determining what tiles to draw took " + (nowMillis() - start) + " ms"
        )
        if (editorView.lineNumbersEnabled) {
            //Calculate the X coordinates of the line numbers box
            val x = getPaddingLeft().toFloat()
            // Numbers start at the top of the first visible tile, shifted by the top padding that
            // tile heights leave out.
            var y = startTileY
            y += getPaddingTop()
            lineNumbers.drawNumbers(canvas, x, y, visibleTiles)
        }
        for (tile in visibleTiles) tile.draw(canvas)
        lastDrawnTiles = visibleTiles
        Log.i(
            SpanRangeUtils.getTag(),
            "Drawing the layout took " + (nowMillis() - start) + " ms"
        )
    }
    /*
     * SPAN RELATED METHODS ===========================================================================================
     */
    /**
     * @return whether or not the given span is supported for special layout changes.
     */
    private fun isSupportedSpan(span: Any): Boolean {
        // Only these span types trigger a redraw from the span watcher.
        return span is StyleSpan || span is CanvasSpan
    }

    private fun invalidateView() {
        editorView.invalidate()
    }

    /*
     * LINE NUMBERS ===================================================================================================
     */
    /**
     * A class for drawing line numbers.
     */
    private inner class LineNumbers {
        /**
         * The width in pixels of the gutter drawn before the line numbers.
         */
        private val gutterWidth: Float

        init {
            gutterWidth = dipToPixels(context, 10)
        }

        /**
         * @return the required total width needed by the line numbers.
         */
        private fun measureNumberWidth(): Float {
            // Calculate the biggest line metric span and get the width for it
            val textSize = getPaint().textSize
            // Each MetricSpan is applied to the shared paint through updateMetrics and the
            // resulting text size is read back, which is why the paint's own size is saved first.
            val spans = (text as? Spanned)?.getAllSpans()

            val metricSpans: List<MetricSpan> = spans?.filterIsInstance<MetricSpan>() ?: emptyList()

            var largest: MetricSpan? = null
            val iterator = metricSpans.iterator()
            if (iterator.hasNext()) {
                var next = iterator.next()
                largest = next
                next.updateMetrics(context, getPaint())
                // Keeps the span giving the largest text size; a later span replaces it only when
                // strictly larger.
                var largestSize = getPaint().textSize
                while (iterator.hasNext()) {
                    next = iterator.next()
                    next.updateMetrics(context, getPaint())
                    val size = getPaint().textSize
                    if (largestSize < size) {
                        largest = next
                        largestSize = size
                    }
                }
            }

            // Apply max font size and calculate the width
            if (largest != null) {
                // Re-applies the largest span, because the spans after it in the loop left their
                // own size on the paint.
                largest.updateMetrics(context, getPaint())
            }
            // The leading space adds room before the digits; for example, 1234 lines measure "
            // 1234". The finally block restores the size of the view's paint, which every other
            // drawing call shares.
            return try {
                getPaint().measureText(" ${getLineCount()}")
            } finally {
                getPaint().textSize = textSize
            }
        }

        /**
         * The maximum width required by the line numbers.
         * This is the width of the numbers plus [unitSize] and [gutterWidth].
         */
        val numbersWidth: Float
            get() = measureNumberWidth() + unitSize + gutterWidth

        /**
         * Draws the line numbers for the given tiles to the given canvas.
         */
        fun drawNumbers(
            canvas: Canvas, x: Float, y: Float,
            tiles: List<TextTile>
        ) {
            if (tiles.isEmpty()) return
            val textSize = getPaint().textSize
            // Right edge of the digits; numbers are right-aligned against it, and the separator
            // sits in the middle of the gutter after it.
            val lineNumber = x + measureNumberWidth()
            val paintX = lineNumber + gutterWidth / 2

            // Draw the line
            val scrollY = editorView.getScrollY().toFloat()
            // The separator covers the visible viewport in content coordinates, from scrollY down
            // by the view height.
            canvas.drawLine(
                paintX, scrollY,
                paintX, scrollY + editorView.getHeight(), getPaint()
            )
            // lineNumber is zero-based, so 1 is added for display.
            var number = tiles.first().lines.first().lineNumber + 1 //Current line number
            var currentY = y
            for (tile in tiles) for (line in tile.lines) {
                //If this certain line has a line metric span, then it will affect the text size
                val height = line.measureTextSize()

                // Get the maximum text size
                if (height > textSize) {
                    // Enlarges the paint for lines whose metric spans exceed the base size; it is
                    // reset after each line, so the next line starts from the base size.
                    getPaint().textSize = height
                }

                // Use the line's own paint if it has one.
                val lmp = line.linePaint ?: getPaint()
                // fontMetrics.top is negative, so subtracting it from currentY moves the baseline
                // down far enough to fit the tallest glyphs inside the line.
                val fontMetrics = lmp.fontMetrics

                val strNumber = number.toString()

                // Draw it, right-aligned before the gutter
                canvas.drawText(
                    strNumber,
                    lineNumber - getPaint().measureText(strNumber),
                    currentY - fontMetrics.top,
                    getPaint()
                )
                number++
                currentY += line.height.toFloat()
                // Reset paint
                getPaint().textSize = textSize
            }
        }
    }
    /*
     * SPANWATCHER AND TEXTWATCHER ====================================================================================
     */
    /**
     * Watches text changes and updates offsets for each line.
     */
    private inner class TextChangeWatcher : TextWatcher {
        /**
         * Runs after the text has been replaced. The tiles hold copies of the old text and an edit
         * may add or merge lines, so the new text is split into tiles again.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val startTime: Long = nowMillis()
            tiles = splitTiles(text)
            cachedLines = null
            // The watchers are spanned over the new text again, so an edit at its end reaches them.
            (text as Spannable).setWholeSpan(textWatcher)
            (text as Spannable).setWholeSpan(spanWatcher)
            Log.i(
                SpanRangeUtils.getTag(),
                "Updating the layout took " + (nowMillis() - startTime) + " ms"
            )
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * One redraw per edit, after all offset updates are done.
         */
        override fun afterTextChanged(s: Editable) {
            invalidateView()
        }
    }

    /**
     * A [SpanWatcher] which invalidates the view whenever a supported span is changed.
     */
    private inner class SpanChangeWatcher : SpanWatcher {

        override fun onSpanAdded(
            text: Spannable, what: Any, start: Int,
            end: Int
        ) {
            if (isSupportedSpan(what)) {
                // Redraw the canvas
                invalidateView()
            }
        }

        override fun onSpanRemoved(
            text: Spannable, what: Any, start: Int,
            end: Int
        ) {
            if (isSupportedSpan(what)) {
                // Redraw the canvas
                invalidateView()
            }
        }

        override fun onSpanChanged(
            text: Spannable, what: Any, ostart: Int,
            oend: Int, nstart: Int, nend: Int
        ) {
            // Example: a span moving from 5..5 to 5..9 kept its start, so offset 9 is followed;
            // one moving from 5..9 to 7..9 changed its start, so 7 is followed.
            if (what === Cursor) {
                // Basically, we want to place the cursor at the offset that ISN'T fixed.
                // If the start is changing, then the end is the one that's fixed.
                var offset = if (ostart == nstart) nend else nstart

                // Get the cursor's line; during an edit that adds lines it is not laid out yet,
                // and the view is redrawn after the edit.
                var selWatcherLineNumber: Int = getLineOfOffset(offset)
                val selWatcherLine = getLine(selWatcherLineNumber) ?: return

                // Get the cursor's x and y
                var startX = getXOfOffset(offset)
                var startY = getYOfLine(selWatcherLineNumber)
                // Half the line's height is the margin kept between the cursor and the view edge.
                val height = selWatcherLine.height
                val halfHeight = height / 2

                // If the cursor is out of the view bounds, scroll it back into view
                if (!isXVisible(startX - halfHeight)) {
                    // The else-if chain scrolls along at most one axis and toward one edge per
                    // span change. Example: with scrollX 300, startX 250 and half 10, if 240 is
                    // out of view, scrolling by 250 - 300 - 10 = -60 brings scrollX to 240.
                    val scrollIncrease = startX.toInt() - getScrollX() - halfHeight
                    editorView.scrollBy(scrollIncrease, 0)
                } else if (!isXVisible(startX + halfHeight)) {
                    val scrollIncrease = startX.toInt() - (getScrollX() + editorView.getWidth()) + halfHeight
                    editorView.scrollBy(scrollIncrease, 0)
                } else if (!isYVisible(startY - halfHeight)) {
                    val scrollIncrease = startY.toInt() - getScrollY() - halfHeight
                    editorView.scrollBy(0, scrollIncrease)
                } else if (!isYVisible(selWatcherLine.height + startY + halfHeight)) {
                    // Tests the bottom of the line plus the margin. Example: with scrollY 0,
                    // height 800, startY 790, line height 20 and half 10, it scrolls by 790 - 800
                    // + 20 + 10 = 20.
                    val scrollIncrease = (startY.toInt()
                            - (getScrollY() + editorView.getHeight())
                            + selWatcherLine.height + halfHeight)
                    editorView.scrollBy(0, scrollIncrease)
                }

            }
            // Runs for every span change, Cursor included, after any scrolling.
            if (isSupportedSpan(what)) {
                // Redraw the canvas
                invalidateView()
            }
        }
    }
}

val TextLayout.text: CharSequence get() = getText()

val TextLayout.tiles: List<TextTile> get() = getTiles()

val TextLayout.editorView: EditorView get() = getEditorView()

val TextLayout.paint: TextPaint get() = getPaint()

val TextLayout.defaultTextHeight: Int get() = getDefaultTextHeight()

val TextLayout.paddingLeft: Int get() = getPaddingLeft()

val TextLayout.paddingTop: Float get() = getPaddingTop().toFloat()

val TextLayout.lineNumbersWidth: Float get() = getLineNumbersWidth()
