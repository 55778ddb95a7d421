package com.evretor.filemanager

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.EditorWindow
import com.evretor.editor.java.R
import com.evretor.tree.NodeView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FileWindowTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)
    private val window = context.windowManager.windows.filterIsInstance<FileWindow>().first()
    private val dir = File(AppContext.workspacePath, "fm").apply { mkdirs() }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            Thread.sleep(20)
            AppTestSupport.idle()
        }
    }

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun list(root: View = window.content) = find(root, ListView::class.java)!!

    private fun names(root: View = window.content): List<String> {
        val list = list(root)
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as FileView).label }
    }

    private fun tap(name: String, root: View = window.content) {
        val list = list(root)
        val position = names(root).indexOf(name)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        AppTestSupport.idle()
    }

    private fun go(folder: File) {
        window.file = folder
        waitFor { window.file == folder && list().adapter.count > 0 }
    }

    private fun typeAndConfirm(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.file_name).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    @Test
    fun browseShowsFoldersFirstGoesUpAndBackAndFollowsOutsideChanges() {
        File(dir, "b.txt").writeText("bb")
        File(dir, "a.txt").writeText("a")
        File(dir, "Zed").mkdir()
        File(dir, "src").mkdir()
        go(dir)
        assertEquals(listOf("..", "src", "Zed", "a.txt", "b.txt"), names())

        tap("src")
        waitFor { window.file == File(dir, "src") }
        tap("..")
        waitFor { window.file == dir }
        tap("Zed")
        waitFor { window.file == File(dir, "Zed") }
        assertTrue(window.GoBack())
        waitFor { window.file == dir && names().size == 5 }

        // The list follows changes made outside the app (FileList.open starts the observer)
        File(dir, "c.txt").writeText("c")
        waitFor { "c.txt" in names() }
    }

    @Test
    fun tappingATextFileOpensItInAnEditor() {
        val file = File(dir, "notes.txt").apply { writeText("hello") }
        go(dir)
        tap("notes.txt")
        waitFor { context.windowManager.windows.any { it is EditorWindow && it.file == file } }
    }

    @Test
    fun newFolderCreatesAFolderAndTheListShowsIt() {
        go(dir)
        window.NewFolder()
        typeAndConfirm("made")
        assertTrue(File(dir, "made").isDirectory)
        waitFor { "made" in names() }

        window.NewFile()
        typeAndConfirm("made.txt")
        assertTrue(File(dir, "made.txt").isFile)
        waitFor { "made.txt" in names() }
    }
}
