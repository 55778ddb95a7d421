package com.evretor.app.core

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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

    /** First launch; controller.get() is the running activity once this returns. */
    fun launch(): ActivityController<AppActivity> {
        running.forEach { it.onDestroy() }
        running.clear()
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        val installing = controller.get()
        // The install runs on a background thread, then posts recreate() to the main thread
        val deadline = System.currentTimeMillis() + 60000
        while (controller.get() === installing || !controller.get().appContext.windowManager.hasMainSlot) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("the app did not finish installing")
            Thread.sleep(50)
            idle()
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
