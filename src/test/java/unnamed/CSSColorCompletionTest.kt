/*
 * Checks that a CSS colour completion's info holds red, green and blue as six lowercase hex digits
 * with the alpha byte dropped, as the transparent and 0x0f-alpha blue cases show.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CSSColorCompletionTest {

	@Test
	fun aColoursInfoIsItsSixHexDigitsWhateverItsAlpha() {
		assertEquals("ff0000", CSSColorCompletion("red", 0xffff0000.toInt()).info)
		assertEquals("000000", CSSColorCompletion("transparent", 0).info)
		assertEquals("0000ff", CSSColorCompletion("blue", 0x0f0000ff).info)
	}
}
