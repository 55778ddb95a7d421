package com.evretor.app.core

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app under Robolectric the way a device does, for the tests of every area.
 * launch(): first start (installs data.zip in the background, recreates, opens the default windows);
 * relaunch(old): closes that app and starts it again, which restores the saved windows.
 */
object AppTestSupport {

    // Apps left running by earlier tests: each holds one of CommandServer's 100 ports
    private val running = ArrayList<AppContext>()

    /** Runs what is queued on the main thread. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for background work, running the main thread's queue meanwhile; [message] tells what is missing. */
    fun waitFor(timeoutMillis: Long = 30000, message: () -> String = { "timed out" }, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError(message())
            Thread.sleep(50)
            idle()
        }
    }

    /** Clicks the positive button of the latest dialog; its buttons get their listeners once it has been shown. */
    fun clickPositive() {
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The first view of this type in the tree below [view]. */
    fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    /** First launch; controller.get() is the running activity once this returns. */
    fun launch(): ActivityController<AppActivity> {
        running.forEach { it.onDestroy() }
        running.clear()
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        val installing = controller.get()
        // The install runs on a background thread, then posts recreate() to the main thread
        waitFor(60000, { "the app did not finish installing" }) {
            controller.get() !== installing && controller.get().appContext.windowManager.hasMainSlot
        }
        idle()
        running.add(controller.get().appContext)
        return controller
    }

    /** Closes the running app (it saves its windows) and starts it again. */
    fun relaunch(controller: ActivityController<AppActivity>): ActivityController<AppActivity> {
        controller.pause().stop().destroy()
        idle()
        val relaunched = Robolectric.buildActivity(AppActivity::class.java).setup()
        idle()
        running.add(relaunched.get().appContext)
        return relaunched
    }

    fun appContext(controller: ActivityController<AppActivity>): AppContext = controller.get().appContext

    /** Opens a file as a VIEW intent from outside the app does (AppActivity.onNewIntent). */
    fun viewFile(controller: ActivityController<AppActivity>, file: File) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        idle()
    }
}
