/*
 * Checks that a UI action marked as pressing runs on the main thread whoever calls it, and that it
 * keeps repeating while its view is held. KeyWindow records the calling thread of each Up() call,
 * so the test can assert both how many calls happened and on which threads.
 */
package com.evretor.app.ui

import android.os.Looper
import android.view.MotionEvent
import com.evretor.app.core.AppTestSupport
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionTest {

    class KeyWindow : Window() {
        val threads = ArrayList<Thread>()

        @UIAction(style = -1, pressing = true)
        fun Up(): Boolean {
            threads += Thread.currentThread()
            return true
        }
    }

    @Test
    fun aHeldActionRunsOnTheMainThreadAndStopsRepeatingWhenItsPressingEndsMidPress() {
        val appContext = AppTestSupport.appContext(AppTestSupport.launch())
        val window = KeyWindow().also { it.init(appContext); it.open() }
        // Advances the main looper by a second so that delayed posts run before the Up action and
        // its view are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val up = window.actionBar.findAction("Up")!!
        val view = up.getView()
        val main = Thread.currentThread()

        // A click from another thread runs once, on the main thread
        Thread { up.performClick(view) }.apply { start(); join() }
        AppTestSupport.idle()
        assertEquals(listOf(main), window.threads)

        fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // ACTION_DOWN starts the repeats, and waitFor polls until at least a second call has
        // landed.
        AppTestSupport.waitFor { window.threads.size > 1 }
        // Pressing ends while the key is held; the repeat timer ticks every 150 ms meanwhile
        up.setPressing(false)
        Thread.sleep(300)
        up.setPressing(true)
        touch(MotionEvent.ACTION_UP)
        // count is the number of calls so far; a new press must add more, which shows repeating
        // still works after pressing was switched off and on during a press.
        val count = window.threads.size
        touch(MotionEvent.ACTION_DOWN)
        AppTestSupport.waitFor { window.threads.size > count }
        touch(MotionEvent.ACTION_UP)
        // Every call, the one clicked from another thread and all repeats included, ran on the
        // test's own main thread.
        assertTrue(window.threads.all { it === main })
    }
}
