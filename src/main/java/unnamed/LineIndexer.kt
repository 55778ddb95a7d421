/*
 * Returns the zero-based line of an offset by counting the newlines that do not come after it.
 */
package unnamed

import java.util.regex.Pattern

object LineIndexer {
    private val NEWLINE_PATTERN = Pattern.compile("\\n")

    fun lineForOffset(offset: Int, text: CharSequence): Int {
        val matcher = NEWLINE_PATTERN.matcher(text)

        if (offset == 0) {
            return 0
        }

        var line = 0
        while (matcher.find()) {
            if (offset < matcher.start()) return line

            line++
        }
        // For "ab\ncd" and offset 4, the only newline is at 2, so line becomes 1 and the loop
        // ends on the last line, which is the one returned.
        return line
    }

}
