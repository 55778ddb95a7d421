/*
 * Repeats a callback while a view is held down: touch-down starts a timer whose ticks post to the
 * UI thread and call the listener, and touch-up or cancel stops it. A detector serves one view at
 * a time through attach and detach.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import java.util.Timer
import java.util.TimerTask

class RepeatClickDetector(private val listener: (View) -> Unit) : View.OnClickListener,
    View.OnTouchListener, Runnable {

    // Started on the first press only: most detectors are never pressed
    private val timer by lazy { Timer() }
    private var repeatTask: TimerTask? = null
    private var view: View? = null
    private var repeatCount = 0

    fun attach(view: View) {
        if (this.view == view) {
            return
        }
        if (this.view != null) {
            throw IllegalStateException("This detector is already been used by another view")
        }
        view.setOnClickListener(this)
        view.setOnTouchListener(this)
        this.view = view
    }

    fun detach() {
        // A view let go while held leaves no task ticking
        repeatTask?.cancel()
        repeatTask = null
        repeatCount = 0
        view?.setOnClickListener(null)
        view?.setOnTouchListener(null)
        view = null
    }

    override fun onClick(view: View) {
        listener(view)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (repeatTask == null) {
                repeatTask = object : TimerTask() {
                    override fun run() {
                        this@RepeatClickDetector.run()
                    }
                }
                // No initial delay, then a tick every 150 ms on the Timer's background thread; the
                // repeatTask null check keeps a second down event from scheduling another task.
                timer.scheduleAtFixedRate(repeatTask!!, 0L, 150L)
                v.isSelected = true
            }
        } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            repeatTask?.cancel()
            repeatTask = null
            repeatCount = 0
            v.isSelected = false
        }
        return true
    }

    override fun run() {
        // A tick already running when detach cancelled its task finds no view
        val v = view ?: return
        v.post {
            repeatCount++
            var repeatTimes: Int = repeatCount / 3
            if (repeatTimes < 1) {
                repeatTimes = 1
            } else if (repeatTimes > 10) {
                repeatTimes = 10
            }
            println("m $repeatTimes")
            for (i in 0 until repeatTimes) {
                listener(v)
            }
        }
    }
}
