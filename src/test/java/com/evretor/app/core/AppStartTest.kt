package com.evretor.app.core

import com.evretor.filemanager.FileWindow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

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
