/*
 * Checks that a second JavaDebugger.copyStream call ends the copy started earlier and still copies
 * its own stream. The first stream's read waits on a latch that nothing counts down, so it can
 * only leave by an exception such as an interruption, which the finally then reports through
 * stopped.
 */
package unnamed

import com.evretor.app.core.AppTestSupport
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JavaDebuggerTest {

    @Test
    fun aNewCopyStopsTheEarlierOne() {
        val debugger = JavaDebugger()
        val reading = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        val endless = object : InputStream() {
            override fun read(): Int {
                reading.countDown()
                try { CountDownLatch(1).await() } finally { stopped.countDown() }
                return -1
            }
        }
        debugger.copyStream(endless, ByteArrayOutputStream())
        assertTrue(reading.await(10, TimeUnit.SECONDS))
        val out = ByteArrayOutputStream()
        debugger.copyStream("next".byteInputStream(), out)
        assertTrue("the earlier copy still runs", stopped.await(10, TimeUnit.SECONDS))
        // After the first copy stops, the second copy must still write all of "next".
        AppTestSupport.waitFor(10000, { "the next copy did not run" }) { out.toString() == "next" }
    }
}
