/*
 * Exercises WindowManager and its slots in a launched app: the main menu and its About action, a
 * window opening into its slot, the tab-bar double click that shows one slot alone, window-bar
 * actions filed under a path, the Close action, and tab drags within and between tab strips. The
 * drag events are built with DragEventBuilder and fed by hand to TabView.onDragEvent, in the order
 * a drag delivers them.
 */
package com.evretor.app.ui

import android.os.Looper
import android.view.DragEvent
import android.view.View
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class WindowManagerTest {

    /**
     * A window with a single action filed under the "Tools" path; it is used as an ordinary window
     * that is not the main one.
     */
    class ToolWindow : Window() {
        @UIAction(path = "Tools")
        fun Hello(): Boolean = true
    }

    @Test
    fun mainMenuListsServiceAndActivityActionsAndAboutOpensTheAboutPage() {
        val appContext = AppTestSupport.appContext(AppTestSupport.launch())
        appContext.windowManager.showMenuFromActionBar()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val labels = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // New must come first; About and Settings may appear anywhere after it.
        assertEquals("New", labels.first())
        assertTrue(labels.containsAll(listOf("About", "Settings")))

        // Any View serves as the click source; About must show a dialog, and the page it displays
        // must exist as a file in the workspace.
        appContext.windowManager.actions.first { it.label == "About" }.performClick(View(appContext.context))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(File(AppContext.workspacePath, "text/about.html").isFile)
    }

    @Test
    fun windowsOpenInTheirSlotToggleFullScreenShowPathActionsAndClose() {
        val appContext = AppTestSupport.appContext(AppTestSupport.launch())
        val wm = appContext.windowManager
        val window = ToolWindow()
        window.init(appContext)
        window.open()
        AppTestSupport.idle()
        val slot = window.slot!!
        assertSame(window, slot.currentWindow)

        // A double click on the bar shows only this slot; another one shows all again
        slot.onTabBarDoubleClick()
        // The first double click hides every other slot; the second makes every slot visible
        // again.
        assertTrue(wm.slots.filter { it !== slot }.all { !it.isShown })
        slot.onTabBarDoubleClick()
        assertTrue(wm.slots.all { it.isVisible })

        // Opening the Tools window bar makes Hello, which is filed under that path, reachable from
        // it.
        window.toggleWindowBar("Tools")
        assertNotNull(window.getWindowBarAction("Hello"))

        // Close is on the bar of this window (in every mode) and left off the main window's bar
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(window.actionBar.viewForAction(window.actionBar.findAction("Close")!!).isShown)
        val mainBar = wm.windows.first { it.isMainWindow }.actionBar
        // On the main window's bar, finding Close or its view throws, through the !! or through
        // viewForAction, so the check only asks that it fails.
        assertTrue(runCatching { mainBar.viewForAction(mainBar.findAction("Close")!!) }.isFailure)

        window.actionBar.findAction("Close")!!.performClick(View(appContext.context))
        // Clicking Close removes the window from the manager's list.
        assertFalse(wm.windows.contains(window))
    }

    @Test
    @Config(qualifiers = "land")
    fun tabsReorderAndMoveToAnotherSlot() {
        val appContext = AppTestSupport.appContext(AppTestSupport.launch())
        val wm = appContext.windowManager
        // Two windows opened one after the other; the slot of a is called main below.
        val (a, b) = List(2) { ToolWindow().also { it.init(appContext); it.open() } }
        AppTestSupport.idle()
        val main = a.slot!!
        val bottom = wm.getSlot("com.evretor.app.slot.bottom", false)!!
        val mainTabs = a.tab!!.getTabView()!!
        val bottomTabs = bottom.findViewById<TabView>(com.evretor.editor.java.R.id.tabview)
        // Every event carries the dragged tab as local state and a y of 1; x defaults to 1 unless
        // a position is given.
        fun drag(view: TabView, action: Int, tab: Tab, x: Float = 1f) = view.onDragEvent(
            DragEventBuilder.newBuilder().setAction(action).setLocalState(tab).setX(x).setY(1f).setResult(true).build())

        // Long click a's tab and drag it past the last tab of its strip
        val tabA = a.tab!!
        // The long click starts the drag, and idling for 300 ms runs its delayed work before the
        // events arrive.
        assertTrue(tabA.performLongClick())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        drag(mainTabs, DragEvent.ACTION_DRAG_STARTED, tabA)
        val last = mainTabs.getTab(mainTabs.tabCount - 1)
        // An x at three quarters of the last tab lies in its right half, so the drop lands after
        // that tab; a moves to the end, giving b and then a.
        drag(mainTabs, DragEvent.ACTION_DRAG_LOCATION, tabA, last.x + last.width * 0.75f)
        drag(mainTabs, DragEvent.ACTION_DROP, tabA)
        drag(mainTabs, DragEvent.ACTION_DRAG_ENDED, tabA)
        assertEquals(listOf(b, a), main.windows.takeLast(2))

        // Drag b's tab out of the main slot and drop it on the bottom slot's strip
        val tabB = b.tab!!
        assertTrue(tabB.performLongClick())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Both strips receive DRAG_STARTED; b's tab then exits the main strip and enters the
        // bottom one before being dropped in its middle.
        listOf(mainTabs, bottomTabs).forEach { drag(it, DragEvent.ACTION_DRAG_STARTED, tabB) }
        drag(mainTabs, DragEvent.ACTION_DRAG_EXITED, tabB)
        drag(bottomTabs, DragEvent.ACTION_DRAG_ENTERED, tabB)
        drag(bottomTabs, DragEvent.ACTION_DRAG_LOCATION, tabB, bottomTabs.width / 2f)
        drag(bottomTabs, DragEvent.ACTION_DROP, tabB)
        listOf(mainTabs, bottomTabs).forEach { drag(it, DragEvent.ACTION_DRAG_ENDED, tabB) }
        AppTestSupport.idle()
        // After the move, b belongs to the bottom slot and is current there, and originalSlot
        // records the bottom slot's id.
        assertSame(bottom, b.slot)
        assertSame(b, bottom.currentWindow)
        assertFalse(main.containsWindow(b))
        assertEquals("com.evretor.app.slot.bottom", b.originalSlot)
    }
}
