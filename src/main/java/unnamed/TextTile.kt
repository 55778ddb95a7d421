/*
 * Holds a slice of a TextLayout's text that starts and ends on line boundaries, splits it into one
 * TextLine per line, and draws those lines in order. Its vertical position is the sum of the
 * textHeight values of the tiles before it in layout.tiles, so it depends on tile order.
 */
package unnamed

import android.graphics.Canvas
import android.util.Log

/**
 * A piece of text that can be drawn to the screen.
 */
class TextTile(val layout: TextLayout, private var start: Int, private var end: Int) {
    init {
        // A start that does not follow a newline, or an end that is neither a newline nor the text
        // end, throws IllegalArgumentException.
        require(start == 0 || layout.text[start - 1] == '\n') { "start does not point to after a new line" }
        require(end == layout.text.length || layout.text[end] == '\n') { "end does not point to a new line" }
    }

    val text = layout.text.subSequence(start, end)!!

    /**
     * Line offsets are relative to text and exclude the newline. The final line is added after the
     * loop, so "a\n" yields two lines, the second empty.
     */
    val lines: List<TextLine> = ArrayList<TextLine>().apply {
        var lineStart = 0
        for (i in 0 until text.length) {
            if (text[i] == '\n') {
                add(TextLine(lineStart, i, this@TextTile))
                lineStart = i + 1
            }
        }
        add(TextLine(lineStart, text.length, this@TextTile))
    }

    val lineCount get() = lines.size
    val textHeight get() = lines.map { it.height }.sum()

    val left get() = layout.paddingLeft + layout.lineNumbersWidth
    /**
     * Linear scan over the layout's tiles; returns -1f if this tile is not among them.
     */
    val top: Float
        get() {
            var top = 0
            for (tile in layout.tiles) {
                if (tile === this) {
                    return layout.paddingTop + top
                } else {
                    top += tile.textHeight
                }
            }
            return -1f
        }

    fun draw(canvas: Canvas) {
        val time = System.currentTimeMillis()

        lines.forEach {
            it.draw(canvas)
        }

        val drawTime = System.currentTimeMillis() - time
        Log.i(SpanRangeUtils.tag, "Drawing text tile took $drawTime ms")
    }
    
    override fun toString(): String {
        return text.toString()
    }
}
