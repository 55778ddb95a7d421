/*
 * Checks that FloatStringTrimmer drops trailing fraction zeros and the bare point from doubles and
 * floats but keeps scientific notation: 3.0 gives 3, and 1.5e20 gives 1.5E20.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatStringTrimmerTest {

    @Test
    fun floatsLoseTrailingFractionZerosButKeepTheirExponent() {
        assertEquals("3", FloatStringTrimmer.format(3.0))
        assertEquals("12.5", FloatStringTrimmer.format(12.50f))
        assertEquals("1.5E20", FloatStringTrimmer.format(1.5e20))
    }
}
