/*
 * Maps between line indices and character offsets by scanning the text one character at a time,
 * treating each '\n' as a line break. Nothing is cached, so every call is linear in the text
 * length. lineNumberAt times itself with DimensionUtils.nowMillis and logs the result under tag.
 * The object also holds small extension helpers for typed arrays, Offsetter matching and a
 * span-overlap check.
 */
package unnamed

import android.util.Log

import java.util.regex.Pattern

public object SpanRangeUtils {
    val newlinePattern: Pattern = Pattern.compile("\n")
    fun newlinePattern() = newlinePattern
    /**
     * Log tag shared with TextTile.draw; the private setter means only this object can change it.
     */
    var tag = "TextPerformance"
        private set

    /**
     * Returns the offset at which the line at index [n] starts,
     * or -1 if the index doesn't correspond to a line.
     */
    public fun lineStartOffset(n: Int, text: CharSequence): Int {
        if (n == 0) {
            return 0
        }
        var count = 0
        for (i in 0 until text.length) {
            if (text[i] == '\n') {
                count++
            }
            // The check comes after the increment, so i + 1 is the offset just past the n-th
            // newline: for "ab\ncd" and n = 1 the newline is at 2 and 3 is returned. If the text
            // has fewer than n newlines, the loop ends and -1 is returned.
            if (count == n) {
                return i + 1
            }
        }
        return -1
    }

    public fun lineEndOffset(n: Int, text: CharSequence): Int {
        var count = -1
        for (i in 0 until text.length) {
            if (text[i] == '\n' || i + 1 == text.length) {
                count++
                if (count == n) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Counts the newlines before position i. For "a\n\nb" with i = 1, the newline at 1 is the end
     * of line 0 and is not counted, so 0 is returned; i = 3 gives 2.
     */
    public fun lineNumberAt(i: Int, text: CharSequence): Int {
        val time = DimensionUtils.nowMillis()

        try {
            var line = 0
            for (index in 0 until text.length) {
                if (text[index] == '\n' && index < i) {
                    line++
                }
                // Position [i] ends the count.
                else if (index >= i) {
                    break
                }
            }

            return line
        } finally {
            // The log runs in finally, so it is written on every return.
            Log.i(tag, "Finding line of $i took ${DimensionUtils.nowMillis() - time} ms")
        }
    }

    /**
     * Result is the newline count plus one: empty text gives 1, and a trailing newline adds an
     * empty last line.
     */
    public fun countLines(text: CharSequence): Int {
        var lines = 1
        for (i in 0 until text.length) {
            if (text[i] == '\n') {
                lines++
            }
        }
        return lines
    }

    /**
     * Builds the array by reflection so its runtime component type is type rather than Object,
     * then copies the elements in iteration order.
     */
    fun <T> Collection<T>.toTypedArray(type: Class<T>): Array<T> {
        @Suppress("UNCHECKED_CAST")
        val array = java.lang.reflect.Array.newInstance(type, size) as Array<T>
        for ((i, element) in this.withIndex()) {
            array[i] = element
        }
        return array
    }

    /**
     * Returns the result of the first matchNext call, so a match anywhere in the sequence counts.
     */
    fun CharSequence.matches(pattern: Offsetter): Boolean {
        return pattern.matcher(this).matchNext()
    }

    /**
     * Only the first match found is checked; the result is true only if that match begins at
     * offset 0.
     */
    fun CharSequence.matchesAtStart(pattern: Offsetter): Boolean {
        val matcher = pattern.matcher(this)
        val matched = matcher.matchNext()
        if (!matched) return false
        return matcher.groupStart() == 0
    }

    /**
     * Returns `true` if the span `[spanstart, spanend)` overlaps the range
     * `[start, end)` or covers it entirely.
     */
    fun rangeContains(
            spanstart: Int, spanend: Int,
            start: Int, end: Int
    ): Boolean = spanstart in start until end ||
            spanend - 1 in start until end ||
            spanstart < start && spanend >= end
}
