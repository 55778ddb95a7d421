package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scanners the code editors step over comments with. */
@RunWith(RobolectricTestRunner::class)
class TextScannerTest {

    @Test
    fun anUnclosedNestedCommentEndingInAStarOrASlashRunsToTheEnd() {
        assertEquals(6, 0.skipComment("/* a *", true))
        assertEquals(6, 0.skipComment("/* a /", true))
    }
}
