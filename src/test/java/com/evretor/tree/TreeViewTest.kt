package com.evretor.tree

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Space
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import com.evretor.filemanager.FileNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TreeViewTest {

    @Test
    fun expandingShowsChildrenIndentedByDepthAndCollapsingHidesThem() {
        val context = AppTestSupport.appContext(AppTestSupport.launch())
        val root = File(AppContext.workspacePath, "tree").apply { mkdirs() }
        File(root, "a/b").mkdirs()
        File(root, "a/b/c.txt").writeText("c")
        val tree = TreeView(context)
        tree.setRoots(listOf(FileNode(root)))
        val rows = (tree.getChildAt(0) as HorizontalScrollView).getChildAt(0) as LinearLayout
        fun row(name: String) = (0 until rows.childCount).map { rows.getChildAt(it) as ChildView }.first { it.node.name == name }
        fun indent(name: String) = row(name).findViewById<Space>(R.id.node_nesting).layoutParams.width

        // A lone root opens by itself
        assertEquals(listOf("tree", "a"), (0 until rows.childCount).map { (rows.getChildAt(it) as ChildView).node.name })
        row("a").expand()
        row("b").expand()
        assertEquals(4, rows.childCount)
        assertTrue(indent("a") < indent("b"))
        assertTrue(indent("b") < indent("c.txt"))

        row("a").collapse()
        assertEquals(2, rows.childCount)
    }
}
