/*
 * Checks the app's start and shutdown paths under Robolectric, with each test starting from
 * AppTestSupport.launch(). The cases are install on first launch and window restore on relaunch,
 * the back-press confirmation, routing of VIEW intents, request codes for activity results,
 * deduplicated pause listeners and permissions answered at once. The texts helper flattens a
 * dialog's view tree into its strings, so a message can be searched for without knowing the
 * layout.
 */
package com.evretor.app.core

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evretor.app.ui.Window
import com.evretor.app.util.Savable
import com.evretor.editor.EditorWindow
import com.evretor.filemanager.FileWindow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Always reports unsaved content, so closing the app has to warn about it.
     */
    class UnsavedWindow : Window(), Savable {
        override fun isSaved(): Boolean = false
    }

    /**
     * Depth first: a view's own text comes before its children's, in child index order, and a
     * ViewGroup that is also a TextView adds both.
     */
    private fun texts(view: View): List<String> = (if (view is TextView) listOf(view.text.toString()) else emptyList()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    @Test
    fun firstLaunchInstallsAndOpensFileWindowThenALaterLaunchRestoresIt() {
        val first = AppTestSupport.launch()
        // launch() only returns after the recreate that follows the install, so this check cannot
        // race the background install.
        assertTrue(File(AppContext.qamarHome, "bin").isDirectory)
        val windows = AppTestSupport.appContext(first).windowManager.windows
        // After a first launch the only window is the file window; it is the main window and its
        // slot holds it.
        assertEquals(listOf(FileWindow::class.java), windows.map { it.javaClass })
        assertTrue(windows[0].isMainWindow)
        assertTrue(windows[0].slot!!.containsWindow(windows[0]))

        // relaunch pauses, stops and destroys the first activity, so the windows found afterwards
        // come from what that activity saved.
        val second = AppTestSupport.relaunch(first)
        val restored = AppTestSupport.appContext(second).windowManager.windows
        assertEquals(listOf(FileWindow::class.java), restored.map { it.javaClass })
        assertTrue(restored[0].isMainWindow)
    }

    @Test
    fun backAsksBeforeClosingAndWarnsAboutUnsavedWindows() {
        val controller = AppTestSupport.launch()
        val window = UnsavedWindow()
        window.init(AppTestSupport.appContext(controller))
        window.open()
        // Back does not finish the activity at once; it posts a dialog, which idle() lets show
        // before it is read.
        controller.get().onBackPressed()
        AppTestSupport.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(texts(dialog.window!!.decorView).any { it.contains("unsaved windows") })
        // Confirming here leaves despite the unsaved window, so the activity must be finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun viewIntentGoesToTheFirstReceiverThatTakesItElseToAnotherAppThroughTheFileProvider() {
        val controller = AppTestSupport.launch()
        val text = File(AppContext.workspacePath, "notes.txt").apply { writeText("hello") }
        // A plain text file is taken inside the app and ends up in an editor window.
        AppTestSupport.viewFile(controller, text)
        assertTrue(AppTestSupport.appContext(controller).windowManager.windows.any { it is EditorWindow })

        // Bytes 0 to 255 make a binary file; the test expects it to be handed to another app as a
        // VIEW intent whose URI has the app's FileProvider authority.
        val binary = File(AppContext.workspacePath, "data.bin").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        AppTestSupport.viewFile(controller, binary)
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("com.evretor.editor.java.FileProvider", started.data!!.authority)
    }

    @Test
    fun activityResultsUseRequestCodesAndroidAcceptsAndReachTheirListener() {
        val controller = AppTestSupport.launch()
        var result = 0
        // A listener whose hash is negative: a negative request code would lose the result
        val listener = object : (Int, Intent?) -> Unit {
            override fun invoke(code: Int, data: Intent?) { result = code }
            override fun hashCode(): Int = -5
        }
        // Even for a listener hashing to -5, the request code must land in 0..65535, and
        // receiveResult with that intent must reach the same listener.
        AppTestSupport.appContext(controller).startActivityForResult(Intent(Intent.ACTION_GET_CONTENT), listener)
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertTrue(started.requestCode in 0..0xffff)
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertEquals(Activity.RESULT_OK, result)
    }

    @Test
    fun aListenerAddedTwiceHearsEachPauseOnce() {
        val controller = AppTestSupport.launch()
        var pauses = 0
        val listener = object : AppActivity.OnPauseListener { override fun onPaused() { pauses++ } }
        // Adding the same listener twice must register it once, so one pause counts 1 and not 2.
        AppTestSupport.appContext(controller).addPauseListener(listener)
        AppTestSupport.appContext(controller).addPauseListener(listener)
        controller.pause()
        assertEquals(1, pauses)
    }

    @Test
    fun aPermissionHeldAlreadyIsAnsweredAtOnce() {
        val controller = AppTestSupport.launch()
        // The permission is granted before the request, so the callback must run at once with
        // PERMISSION_GRANTED; result starts at -1, which is PERMISSION_DENIED.
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var result = -1
        AppTestSupport.appContext(controller).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { result = it }
        assertEquals(PackageManager.PERMISSION_GRANTED, result)
    }
}
