/*
 * Formats Float and Double values without trailing fractional zeros and returns any other value's
 * toString unchanged.
 */
package unnamed

import java.util.regex.Matcher
import java.util.regex.Pattern

object FloatStringTrimmer {
    private val trailingZeroPattern = Pattern.compile("^.*?(?:\\.[^0E]*)(0+)$")

    fun format(value: Any): String {
        return trimTrailingZeros(value)
    }

    private fun trimTrailingZeros(value: Any): String {
        var strValue = if (value is Float || value is Double) value.toString() else return value.toString()
        val matcher: Matcher = trailingZeroPattern.matcher(strValue)

        if (matcher.find()) {
            val trailingZeroStartIndex = matcher.start(1)
            // For Double 3.0 the zeros start at index 2, right after the point, so the point is
            // dropped too and "3" is returned; otherwise only the zeros are cut.
            strValue = if (strValue[trailingZeroStartIndex - 1] == '.') {
                strValue.substring(0, trailingZeroStartIndex - 1)
            } else {
                strValue.substring(0, trailingZeroStartIndex)
            }
        }

        return strValue
    }
}
