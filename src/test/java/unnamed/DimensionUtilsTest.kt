/*
 * Checks callOnMainThread from a background thread. A block that returns null gives null back, and
 * an exception thrown by the block reaches the caller with its message.
 */
package unnamed

import android.app.Activity
import com.evretor.app.core.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DimensionUtilsTest {

    @Test
    fun aCallOnTheMainThreadFromAnotherGivesBackANullResultOrTheError() {
        val view = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        val outcomes = ArrayList<Any?>()
        // The caller waits in each call for the main thread to run the block, while the test
        // thread polls until the caller ends.
        val caller = Thread {
            outcomes += DimensionUtils.callOnMainThread(view) { null as String? }
            outcomes += runCatching { DimensionUtils.callOnMainThread<String>(view) { throw IllegalStateException("no layout") } }
                .exceptionOrNull()?.message
        }
        caller.start()
        AppTestSupport.waitFor(message = { "the caller still waits" }) { !caller.isAlive }
        assertEquals(listOf(null, "no layout"), outcomes)
    }
}
