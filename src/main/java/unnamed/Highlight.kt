/*
 * Holds one syntax highlight as an Android text span that paints its range in a color, optionally
 * fake bold and slanted, and keeps the Offsetter pattern that produced it. Callers attach it with
 * apply. isOutdated, isBeginningOf and mergeOverlaps re-run the pattern at the span's current
 * start and compare the stored range with the fresh match. Equality and hash use only the pattern,
 * so in sets or map keys spans collapse by pattern whatever their color or range.
 */
package unnamed

import android.text.NoCopySpan
import android.text.Spannable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

class Highlight : CharacterStyle, NoCopySpan, UpdateAppearance {
    private val pattern: Offsetter
    private val group: Int
    private val color: Int
    private val bold: Boolean
    private val italic: Boolean
    private val multiLine: Boolean
    
    fun getPattern(): Offsetter {
        return pattern
    }
    
    fun getGroup(): Int {
        return group
    }
    
    fun getColor(): Int {
        return color
    }
    
    fun isMultiLine(): Boolean {
        return multiLine
    }
    
    /**
     * Makes a separate span object from the same settings, because a Spannable holds each span
     * object at one range only.
     */
    constructor(highlight: Highlight) : this(
        highlight.pattern, highlight.group, highlight.color,
        highlight.bold, highlight.italic, highlight.multiLine
    ) {
    }
    
    constructor(
        pattern: Offsetter,
        group: Int,
        color: Int,
        bold: Boolean,
        italic: Boolean,
        multiLine: Boolean = false
    ) : super() {
        this.pattern = pattern
        this.group = group
        this.color = color
        this.bold = bold
        this.italic = italic
        this.multiLine = multiLine
    }
    
    fun apply(text: Spannable, start: Int, end: Int) {
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span, and setting an
        // already attached span moves it.
        text.setSpan(this, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    
    fun remove(text: Spannable) {
        text.removeSpan(this)
    }
    
    /**
     * True only when the pattern still matches at the span's start but ends elsewhere, e.g. a span
     * at 10..15 and a match from 10 ending at 18. An unattached span, a failed match or an
     * exception gives false.
     */
    fun isOutdated(text: Spannable): Boolean {
        return try {
            val st: Int = text.getSpanStart(this)
            if (st == -1) {
                return false
            }
            val sp: Int = text.getSpanEnd(this)
            val matcher: PatternMatcher = pattern.matcher(text)
            if (!matcher.matchAt(st)) {
                return false
            }
            sp != matcher.to()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    /**
     * Resizes the span to end where the pattern's match at its start ends, then removes every
     * other Highlight overlapping the new range.
     */
    fun mergeOverlaps(text: Spannable) {
        val st: Int = text.getSpanStart(this)
        if (st == -1) {
            return
        }
        val sp: Int = text.getSpanEnd(this)
        val matcher: PatternMatcher = pattern.matcher(text)
        matcher.matchAt(st)
        if (matcher.to() != sp) {
            text.setSpan(this, st, matcher.to(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val spans: Array<Highlight> =
                text.getSpans(st, matcher.to(), Highlight::class.java)
            for (span in spans) {
                if (span !== this) {
                    span.remove(text)
                }
            }
        }
    }
    
    fun isBeginningOf(text: Spannable): Boolean {
        return try {
            val st: Int = text.getSpanStart(this)
            if (st == -1) {
                return false
            }
            val matcher: PatternMatcher = pattern.matcher(text)
            if (!matcher.matchAt(st)) {
                return false
            }
            // True when the match found at the span's start begins exactly there; unlike
            // isOutdated, an exception gives true.
            st == matcher.from()
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }
    
    override fun updateDrawState(paint: TextPaint) {
        paint.setColor(color)
        if (bold) {
            paint.setFakeBoldText(true)
        }
        if (italic) {
            // A negative skew slants glyphs to the right to imitate italics.
            paint.setTextSkewX(-0.25f)
        }
    }
    
    override fun hashCode(): Int {
        return pattern.hashCode()
    }
    
    override fun equals(other: Any?): Boolean {
        return if (other is Highlight) pattern == other.pattern else false
    }
}
