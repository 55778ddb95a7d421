package com.evretor.app.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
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

    class UnsavedWindow : Window(), Savable {
        override fun isSaved(): Boolean = false
    }

    private fun texts(view: View): List<String> = (if (view is TextView) listOf(view.text.toString()) else emptyList()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    @Test
    fun firstLaunchInstallsAndOpensFileWindowThenALaterLaunchRestoresIt() {
        val first = AppTestSupport.launch()
        assertTrue(File(AppContext.qamarHome, "bin").isDirectory)
        val windows = AppTestSupport.appContext(first).windowManager.windows
        assertEquals(listOf(FileWindow::class.java), windows.map { it.javaClass })
        assertTrue(windows[0].isMainWindow)
        assertTrue(windows[0].slot!!.containsWindow(windows[0]))

        val second = AppTestSupport.relaunch(first)
        val restored = AppTestSupport.appContext(second).windowManager.windows
        assertEquals(listOf(FileWindow::class.java), restored.map { it.javaClass })
        assertTrue(restored[0].isMainWindow)
    }
}
