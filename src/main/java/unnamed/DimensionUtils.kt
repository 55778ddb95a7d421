/*
 * Thread, timing and unit helpers. nowMillis derives milliseconds from System.nanoTime, a
 * monotonic clock suited to measuring elapsed time. waitOn and notifyOn wrap Object.wait and
 * notify inside the lock's monitor. runOnUiThread builds on waitOn, blocking a background thread
 * until the task it posted to a View interrupts it.
 */
package unnamed

import android.content.Context
import android.os.Looper
import android.util.TypedValue
import android.view.View

object DimensionUtils {
    @get:JvmName("mainThread_")
    val mainThread get() = Looper.getMainLooper().thread

    fun getMainThread(): Thread = mainThread

    @get:JvmName("isOnMainThread_")
    val isOnMainThread get() = Thread.currentThread() == mainThread

    fun isOnMainThread(): Boolean = isOnMainThread

    fun nowMillis() = System.nanoTime() / 1000000

    /**
     * The default lock is a fresh object no other code can reach, so such a wait ends only by
     * interrupt or a spurious wakeup.
     */
    fun waitOn(lock: Any = Object()) {
        synchronized(lock) { (lock as Object).wait() }
    }

    fun notifyOn(lock: Any) {
        synchronized(lock) { (lock as Object).notify() }
    }

    /**
     * Blocks until [runnable] returns.
     * If the current thread was on the main thread, this call will fail.
     */
    fun <T> View.runOnUiThread(runnable: () -> T): T {
        if (DimensionUtils.isOnMainThread) {
            throw IllegalStateException("This function can't be called on the main thread")
        }

        var done = false
        val thread = Thread.currentThread()
        var result: T? = null
        var error: Throwable? = null
        post {
            try {
                result = runnable()
            } catch (e: Throwable) {
                // Handed to the caller below
                error = e
            } finally {
                done = true
                // Interrupting the waiting caller is what ends the loop below; done tells this
                // apart from an interrupt from elsewhere, which is rethrown.
                thread.interrupt()
            }
        }
        try {
            // The loop re-enters the wait after any spurious wakeup.
            while (true) {
                DimensionUtils.waitOn()
            }
        } catch (e: InterruptedException) {
            if (done) {
                error?.let { throw it }
                @Suppress("UNCHECKED_CAST")
                return result as T
            } else {
                throw e
            }
        }
    }

    /**
     * Sleeps for the full duration even when interrupted, recomputing the remaining time from
     * nowMillis: with millis = 100 and an interrupt at 30, it sleeps another 70. The interrupt
     * status is restored afterwards so callers still see it.
     */
    fun sleepMillis(millis: Long) {
        val started = nowMillis()
        var interrupted = false

        while (true) {
            val remaining = millis - (nowMillis() - started)
            if (remaining <= 0) {
                break
            }
            try {
                Thread.sleep(remaining)
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Counts from 0 whatever the start is: 0..4 gives 5, and so does 2..4.
     */
    inline fun IntRange.getRangeCount(): Int = endInclusive + 1

    /**
     * Converts a dimension in DIP to pixels.
     */
    public fun Context.dipToPixels(dip: Int): Float {
        // applyDimension scales by the display density: 16 dip at density 2.0 gives 32f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip.toFloat(), resources.displayMetrics)
    }

    public fun Context.dipToPixels(dip: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip.toFloat(), resources.displayMetrics)
    }

    // Plain-argument forms of dipToPixels and runOnUiThread
    fun dpToPx(context: Context, dip: Int): Float = context.dipToPixels(dip)

    fun dpToPx(context: Context, dip: Float): Float = context.dipToPixels(dip)

    fun <T> callOnMainThread(view: View, runnable: () -> T): T = view.runOnUiThread(runnable)

    /**
     * Keeps the receiver's order and duplicates and drops any item equal to one in removing; each
     * check scans removing linearly.
     */
    infix fun <T> Array<out T>.remove(removing: Array<out T>): List<T> {
        return ArrayList<T>(size).apply {
            for (item in this@remove) {
                if (item !in removing) add(item)
            }
        }
    }
}

// Top-level form of DimensionUtils.nowMillis (the framework's; declare no other)
fun nowMillis(): Long = DimensionUtils.nowMillis()
