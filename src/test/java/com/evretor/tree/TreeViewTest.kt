/*
 * Checks TreeView's file rows and NodeList's loading indicator. The first test builds folders
 * under the workspace, reads the rows from the LinearLayout inside the tree's horizontal scroller,
 * and measures indentation through each row's nesting Space. It runs at xhdpi, where 1 dp is 2
 * pixels. The second test opens a node whose child listing blocks on a latch and then throws. The
 * progress bar is seen spinning first and must stop after the failure.
 */
package com.evretor.tree

import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import com.evretor.filemanager.FileNode
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.DimensionUtils
import unnamed.JavaScope

@RunWith(RobolectricTestRunner::class)
class TreeViewTest {

    @Test
    @Config(qualifiers = "xhdpi")
    fun expandingShowsChildrenIndentedByDepthAndCollapsingHidesThem() {
        val context = AppTestSupport.appContext(AppTestSupport.launch())
        val root = File(AppContext.workspacePath, "tree").apply { mkdirs() }
        File(root, "a/b").mkdirs()
        File(root, "a/b/c.txt").writeText("c")
        val tree = TreeView(context)
        tree.setRoots(listOf(FileNode(root)))
        val rows = (tree.getChildAt(0) as HorizontalScrollView).getChildAt(0) as LinearLayout
        // Throws NoSuchElementException when no row has that name.
        fun row(name: String) = (0 until rows.childCount).map { rows.getChildAt(it) as ChildView }.first { it.node.name == name }
        fun indent(name: String) = row(name).findViewById<Space>(R.id.node_nesting).layoutParams.width

        // A lone root opens by itself
        assertEquals(listOf("tree", "a"), (0 until rows.childCount).map { (rows.getChildAt(it) as ChildView).node.name })
        // Expanding a adds b, and expanding b adds c.txt, making four rows in all.
        row("a").expand()
        row("b").expand()
        assertEquals(4, rows.childCount)
        assertTrue(indent("a") < indent("b"))
        assertTrue(indent("b") < indent("c.txt"))
        // Each level goes 30 dp (and a pixel) further in
        assertEquals(DimensionUtils.dpToPx(context.context, 30).toInt() + 1, indent("b") - indent("a"))

        // Collapsing a hides b and c.txt too, even though b was expanded.
        row("a").collapse()
        assertEquals(2, rows.childCount)
    }

    @Test
    fun aListingThatFailsAfterTheLoadingIndicatorShowedStopsIt() {
        val context = AppTestSupport.appContext(AppTestSupport.launch())
        val window = context.windowManager.windows.first { it.isMainWindow }
        val list = AppTestSupport.find(window.getContent()!!, NodeList::class.java)!!
        val release = CountDownLatch(1)
        // children waits for release and then throws, so the listing is still running when the
        // progress bar is checked.
        val slow = object : JavaScope() {
            override val name = "slow"
            override val parent: JavaScope? = null
            override fun hasChildren() = true
            override val children: Collection<JavaScope> get() { release.await(); throw IOException("unreadable") }
            override fun asView(appContext: AppContext, view: NodeView?): NodeView = throw UnsupportedOperationException()
        }
        list.openNode(slow)
        // 600 ms of looper time lets the indicator appear while the listing waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val progress = window.actionBar.findViewById<ProgressBar>(R.id.progress_bar)
        assertEquals(View.VISIBLE, progress.visibility)
        release.countDown()
        // Polls for up to 5 seconds for the bar to leave VISIBLE once the listing has failed.
        AppTestSupport.waitFor(5000, { "the progress bar still spins" }) { progress.visibility != View.VISIBLE }
    }
}
