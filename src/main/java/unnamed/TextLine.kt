/*
 * Holds one line of a tile's text, cut from tile.text between start and end, and measures,
 * hit-tests and draws it. Width, hit-testing and drawing walk the text segment by segment,
 * building a TextPaint from the default paint plus the MetricSpans on each piece, while
 * CanvasSpans add their own width and height. draw works out the line's vertical place from the
 * tile's top and the lines above it, then paints the segments left to right. Width, height and
 * line paint are computed from text on each access, so they follow a change of start or end.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.text.Spanned
import android.text.TextPaint

import com.evretor.text.style.AppearanceSpan
import com.evretor.text.style.CanvasSpan
import com.evretor.text.style.MetricSpan

class TextLine(start: Int, end: Int, val tile: TextTile) {
    /**
     * Setting start or end re-slices text from the tile's text, so both bounds always index into
     * tile.text.
     */
    var start: Int = start
        set(value) {
            field = value
            text = sliceRange(field until end, tile.text)
        }
    var end: Int = end
        set(value) {
            field = value
            text = sliceRange(start until field, tile.text)
        }

    private val textAsString: String get() = text.toString()

    var text: CharSequence = sliceRange(start until end, tile.text)
        private set
    /**
     * Width is the sum of each span segment measured with its own metrics, plus the widths of all
     * CanvasSpans on the line; text with no range spans uses the default paint alone.
     */
    val width: Int get() = run {
        val spanned = text as? Spanned
        val spans = spanned?.getRangeSpans()
        if (spanned == null || spans == null) {
            return@run defaultPaint.measureText(textAsString).toInt()
        }
        val filteredSpans = (text as? Spanned)?.getRangeSpans() ?: emptyList()

        var totalWidth = 0.0

        var position = 0
        // Example: at position 0 with spans 2..5 and 0..3, the candidates are 2 and 3, so this
        // segment is 0..2 and the next pass starts at 2.
        while (position < text.length) {
            // Next offset at which a span starts or ends
            val nextChange = filteredSpans
                .filter { it.end > position }
                .minByOrNull { if (it.start > position) minOf(it.start, it.end) else it.end }
                ?.let { if (it.start > position) minOf(it.start, it.end) else it.end }
                ?: text.length

            val applySpans = filteredSpans.filter {
                isSpanInRange(it.start, it.end, position, nextChange)
            }
            val substr = sliceText(position, nextChange, text).toString()
            val metricSpans = applySpans.map { it.span }.filterIsInstance<MetricSpan>()
            // A segment without metric spans is measured with the default paint.
            val paint = if (metricSpans.isEmpty()) defaultPaint else TextPaint(defaultPaint).apply {
                metricSpans.forEach { it.updateMetrics(context, this) }
            }

            totalWidth += paint.measureText(substr)

            // Stepping by at least one keeps the loop moving when the next boundary equals
            // position.
            position = if (nextChange > position) nextChange else position + 1
        }

        val canvasWidth =
            spans.map { it.span }.filterIsInstance<CanvasSpan>().map { it.getWidth(context) }
                .sum()

        totalWidth.toInt() + canvasWidth
    }
    val height: Int get() = run {
        // Line height is the taller of the line paint's font box (bottom minus top), or the layout
        // default, and the tallest CanvasSpan.
        val defaultHeight = (linePaint?.fontMetrics?.let {
            it.bottom - it.top
        }?.toInt() ?: layout.defaultTextHeight)
        val spans = (text as? Spanned)?.getAllSpans() ?: emptyArray()
        val largestCanvasSpan = spans
            .filterIsInstance<CanvasSpan>()
            .maxByOrNull { it.getHeight(context) }
            ?.getHeight(context) ?: 0
        maxOf(defaultHeight, largestCanvasSpan)
    }
    fun height() = height

    fun width() = width

    val lineNumber: Int by lazy {
        // Counts the lines in every tile before this one, found by identity, then adds this line's
        // index in its own tile.
        val lineFromPreviousTiles = layout.tiles.takeWhile { it !== tile }.sumOf { it.lineCount }
        lineFromPreviousTiles + tile.lines.indexOf(this)
    }
    val length: Int get() = text.length
    val layout: TextLayout get() = tile.layout
    val context: Context get() = layout.editorView.context
    val defaultPaint: TextPaint get() = layout.paint

    private var x = -1f
    var y = -1f
        private set
    /**
     * Built only when text carries MetricSpans; each span updates the paint and textSize is kept
     * at the largest size seen, so the paint fits the biggest glyphs.
     */
    val linePaint: TextPaint? get() = run {
        if (text !is Spanned) {
            return@run null
        }
        val spanned = text as Spanned
        val spans = spanned.getAllSpans().filterIsInstance<MetricSpan>()
        if (spans.isEmpty()) {
            return@run null
        }
        TextPaint(defaultPaint).apply {
            var maxTextSize = defaultPaint.textSize
            spans.forEach {
                it.updateMetrics(context, this)
                maxTextSize = maxOf(maxTextSize, textSize)
                textSize = maxTextSize
            }
        }
    }

    // Character offset closest to the given horizontal position
    fun offsetForX(x: Float): Int {
        // Advances char by char with each char's own paint and rounds to the nearer edge: with
        // 10px chars, x=14 gives 1, x=16 gives 2, and an x past the end gives length.
        val startTime = currentTimeMillis()
        try {
            val content = text
            var adv = 0f
            var i = 0
            var w = 0f
            while (i < content.length) {
                val charSequence = sliceText(i, i + 1, content)
                val char = charSequence.toString()
                val spans = (charSequence as? Spanned)?.spansOfType(MetricSpan::class.java) ?: emptyArray()
                val paint = if (spans.isEmpty()) {
                    defaultPaint
                } else {
                    TextPaint(defaultPaint).apply {
                        spans.forEach {
                            it.updateMetrics(context, this)
                        }
                    }
                }
                w = paint.measureText(char)
                adv += w
                if (adv >= x) {
                    return i + if (adv - (w / 2) < x) 1 else 0
                }
                i += 1
            }
            return length
        } finally {
            println("Getting offset took " + (currentTimeMillis() - startTime) + " ms")
        }
    }

    // Measure how much pixels we have to advance to get to the provided index in the line
    fun measureWidthTo(index: Int): Float {

        // At or past the end the full width is reused, which also counts CanvasSpan widths.
        if (index >= length) {
            return width.toFloat()
        }

        var w = 0f

        for (i in 0 until index) {
            val charSequence = sliceText(i, i + 1, text)
            val char = charSequence.toString()
            val spns = (charSequence as? Spanned)?.spansOfType(MetricSpan::class.java).orEmpty()
            val paint = if (spns.isEmpty()) {
                defaultPaint
            } else {
                TextPaint(defaultPaint).apply {
                    spns.forEach {
                        it.updateMetrics(context, this)
                    }
                }
            }
            w += paint.measureText(char)
        }

        return w
    }

    /**
     * y becomes the tile's top plus the heights of the lines above this one, or stays -1 if this
     * line is not in the tile.
     */
    private fun updateVerticalPosition() {
        x = tile.left
        y = -1f
        var yofs = tile.top
        for (line in tile.lines) {
            if (line === this) {
                y = yofs
                break
            }
            yofs += line.height
        }
    }

    fun draw(canvas: Canvas) {
        // Position is recomputed on each draw because it depends on the heights of the lines
        // above.
        updateVerticalPosition()

        val fontMetrics = (linePaint ?: defaultPaint).fontMetrics
        var x = x
        // fontMetrics.top is negative, so subtracting it moves the baseline down from the line's
        // top by the ascent.
        val y = y - fontMetrics.top

        var lastPaint: TextPaint? = null
        val rangeSpans = (text as? Spanned)?.getRangeSpans() ?: emptyList()
        var i = 0
        while (i < text.length) {
            val nextChange = rangeSpans
                .filter { it.end > i }
                .minByOrNull { if (it.start > i) minOf(it.start, it.end) else it.end }
                ?.let { if (it.start > i) minOf(it.start, it.end) else it.end }
                ?: text.length

            val applySpans = rangeSpans.filter {
                isSpanInRange(it.start, it.end, i, nextChange)
            }

            val substr = sliceText(i, nextChange, text).toString()
            val spans = applySpans.map { it.span }

            val paint = TextPaint(defaultPaint).apply {
                spans.filterIsInstance<MetricSpan>()
                    .forEach { it.updateMetrics(context, this) }
            }

            // CanvasSpans are placed against the previous segment's paint when there is one.
            val yofs = (lastPaint ?: paint).fontMetrics.top + y
            // AppearanceSpans change the paint before drawText runs; a CanvasSpan draws only in
            // the segment where it starts, so a span crossing several segments is drawn once.
            spans.forEach {
                when (it) {
                    is AppearanceSpan -> it.updateAppearance(context, paint)
                    is CanvasSpan -> if (getSpanStart(applySpans, it) == i) it.draw(context, canvas, lastPaint ?: paint, x, yofs)
                }
            }

            canvas.drawText(substr, x, y, paint)
            x += paint.measureText(substr)

            lastPaint = paint

            // Make it unstuck
            i = if (nextChange > i) nextChange else i + 1
        }
    }

    fun measureTextSize(): Float {
        // Returns the largest text size among the line's MetricSpans, or the default size if there
        // are none, the same rule linePaint uses.
        if (text is Spanned) {
            val spns = (text as Spanned).spansOfType(MetricSpan::class.java)
            if (spns.isEmpty()) {
                return defaultPaint.textSize
            }
            return TextPaint(defaultPaint).apply {
                var maxTextSize = defaultPaint.textSize
                spns.forEach {
                    it.updateMetrics(context, this)
                    maxTextSize = maxOf(maxTextSize, textSize)
                    textSize = maxTextSize
                }
            }.textSize
        }
        return defaultPaint.textSize
    }

    override fun toString(): String {
        return text.toString()
    }
}

fun sliceRange(range: IntRange, text: CharSequence) = subSequence(range, text)

fun sliceText(start: Int, end: Int, text: CharSequence) = subSequence(start, end, text)

fun Spanned.getRangeSpans(): List<SpanData> = toSpanData()

fun isSpanInRange(spanStart: Int, spanEnd: Int, start: Int, end: Int) = SpanRangeUtils.rangeContains(spanStart, spanEnd, start, end)

fun Spanned.getAllSpans() = allSpans()

fun <T> Spanned.spansOfType(type: Class<T>) = spans(type)

fun getSpanStart(spans: Iterable<SpanData>, span: Any) = spans.getSpanStart(span)
