/*
 * Robolectric tests drive the app's first file window through its calls and through simulated taps
 * on its list, reading each row's label from the adapter's views. They cover listing order,
 * navigation, sort and hidden-file settings, the name dialogs, copy and delete, search, and zip
 * browsing. Listing is asynchronous, so each step waits for the names to match before going on.
 * Tests that change the static sort settings restore them in finally, so later tests start with
 * name sorting.
 */
package com.evretor.filemanager

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.EditorWindow
import com.evretor.editor.java.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileWindowTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)
    /**
     * The file window that is already open after launch; first throws if there is none.
     */
    private val window = context.windowManager.windows.filterIsInstance<FileWindow>().first()
    private val dir = File(AppContext.workspacePath, "fm").apply { mkdirs() }

    private fun waitFor(condition: () -> Boolean) = AppTestSupport.waitFor(15000, condition = condition)

    private fun <T : View> find(view: View, type: Class<T>) = AppTestSupport.find(view, type)

    /**
     * root defaults to the window's content. Dialogs such as the destination picker pass their own
     * view.
     */
    private fun list(root: View = window.getContent()!!) = find(root, ListView::class.java)!!

    private fun names(root: View = window.getContent()!!): List<String> {
        val list = list(root)
        // Builds every row from the adapter with no view to reuse and reads its FileView label.
        // This gives the names in list order, including the .. row.
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as FileView).label }
    }

    private fun tap(name: String, root: View = window.getContent()!!) {
        val list = list(root)
        val position = names(root).indexOf(name)
        // Simulates a tap at the name's position; a name that is not listed gives indexOf -1.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        AppTestSupport.idle()
    }

    private fun longTap(name: String) {
        val list = list()
        val position = names().indexOf(name)
        // Calls the long-click listener directly. This is how a file is selected before Copy,
        // Delete or OpenLocation.
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(position, null, list), position, position.toLong())
        AppTestSupport.idle()
    }

    private fun latestDialogView() = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView

    private fun go(folder: File) {
        window.file = folder
        // Waits until the window shows that folder with more than the .. row, so the folder needs
        // at least one visible entry.
        waitFor { window.file == folder && list().adapter.count > 1 }
    }

    private fun clickPositive() = AppTestSupport.clickPositive()

    private fun typeAndConfirm(text: String) {
        AppTestSupport.idle()
        // Types into the file_name field of the newest dialog, then confirms it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.file_name).setText(text)
        clickPositive()
    }

    @Test
    fun browseShowsFoldersFirstGoesUpAndBackAndFollowsOutsideChanges() {
        File(dir, "b.txt").writeText("bb")
        File(dir, "a.txt").writeText("a")
        File(dir, "Zed").mkdir()
        File(dir, "src").mkdir()
        // Opening a folder does not hold the main thread while the folder loads
        val started = System.nanoTime()
        window.file = dir
        // Setting file must return in under 400000000 ns, which is 0.4 s.
        assertTrue(System.nanoTime() - started < 400_000_000)
        // Folders come first. Names sort without regard to case, so src comes before Zed even
        // though Z sorts before s in plain character order.
        waitFor { names() == listOf("..", "src", "Zed", "a.txt", "b.txt") }

        tap("src")
        waitFor { window.file == File(dir, "src") && names() == listOf("..") }
        tap("..")
        waitFor { window.file == dir && names().size == 5 }
        tap("Zed")
        waitFor { window.file == File(dir, "Zed") && names() == listOf("..") }
        // GoBack returns true when there was an earlier folder to go back to.
        assertTrue(window.GoBack())
        waitFor { window.file == dir && names().size == 5 }

        // The folder shown is the one other parts start from (FileManager.currentFile)
        assertEquals(dir, context.getService(FileManager::class.java).currentFile)

        // The list follows changes made outside the app (FileList.open starts the observer)
        File(dir, "c.txt").writeText("c")
        waitFor { "c.txt" in names() }
    }

    @Test
    fun sortAndHiddenFilesFollowTheSettingsAndGoToRemembersItsInput() {
        File(dir, "big.txt").writeText("x".repeat(100))
        File(dir, "small.txt").writeText("x")
        File(dir, ".hidden").writeText("hh")
        File(dir, "sub").mkdir()
        go(dir)
        // .hidden is left out while hidden files are not shown.
        waitFor { names() == listOf("..", "sub", "big.txt", "small.txt") }
        try {
            FileManager.SORT_BY = "Size"
            FileManager.SORT_ORDER = "Ascending"
            window.setShowHiddenFiles(true)
            // Sorted by size ascending with folders still first: small.txt is 1 byte, .hidden 2,
            // and big.txt 100.
            waitFor { names() == listOf("..", "sub", "small.txt", ".hidden", "big.txt") }
        } finally {
            FileManager.SORT_BY = "Name"
            window.setShowHiddenFiles(false)
        }

        window.GoTo()
        AppTestSupport.idle()
        // Finds the dialog's text field by type and enters the full path of sub.
        find(latestDialogView(), EditText::class.java)!!.setText(File(dir, "sub").path)
        clickPositive()
        waitFor { window.file == File(dir, "sub") }
        window.GoTo()
        AppTestSupport.idle()
        // Opening GoTo again shows the last path that was entered.
        assertEquals(File(dir, "sub").path, find(latestDialogView(), EditText::class.java)!!.text.toString())
    }

    @Test
    fun tappingATextFileOpensItInAnEditor() {
        val file = File(dir, "notes.txt").apply { writeText("hello") }
        go(dir)
        tap("notes.txt")
        waitFor { context.windowManager.windows.any { it is EditorWindow && it.file == file } }
    }

    @Test
    fun theNewPopupOffersFileFolderAndTheAppsNewActions() {
        // New takes an anchor view for its popup menu.
        window.New(window.getContent()!!)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        assertTrue(titles.containsAll(listOf("File", "Folder")))
        // Besides File and Folder, the menu holds at least one entry starting with Java.
        assertTrue(titles.any { it.startsWith("Java") })
    }

    @Test
    fun newFolderCreatesAFolderAndTheListShowsIt() {
        File(dir, "x.txt").writeText("x")
        go(dir)
        window.NewFolder()
        // The folder exists on disk as soon as the dialog is confirmed; the list shows it only
        // after a wait.
        typeAndConfirm("made")
        assertTrue(File(dir, "made").isDirectory)
        waitFor { "made" in names() }

        window.NewFile()
        typeAndConfirm("made.txt")
        assertTrue(File(dir, "made.txt").isFile)
        waitFor { "made.txt" in names() }
    }

    @Test
    fun aRenameThatFailsSaysSoAndKeepsTheDialogOpen() {
        val file = File(dir, "keep.txt").apply { writeText("k") }
        // The dialog is set to rename mode with the file's path before it opens, so confirming
        // renames that file.
        val dialog = NewFileDialog(context).apply { mode = NewFileDialog.RENAME_MODE; setPath(file.path); open() }
        // The new name points into a folder that doesn't exist
        typeAndConfirm("missing/kept.txt")
        assertTrue(file.exists())
        assertEquals("Can't rename the file.", ShadowToast.getTextOfLatestToast())
        // The dialog stays open, so the name can be corrected.
        assertTrue(dialog.isOpen())
    }

    @Test
    fun copyPastesIntoAPickedFolderAskingOnConflictsAndDeleteRemoves() {
        File(dir, "a.txt").writeText("new")
        File(dir, "dest").mkdir()
        File(dir, "dest/a.txt").writeText("old")
        go(dir)
        longTap("a.txt")
        // Copy acts on the file picked by the long tap and opens a destination picker.
        window.Copy()
        // The destination picker opens on the current folder; tap a folder, then Paste hands that folder over
        val picker = latestDialogView()
        waitFor { "dest" in names(picker) }
        tap("dest", picker)
        // Inside dest the picker lists only .. and the existing a.txt.
        waitFor { names(picker) == listOf("..", "a.txt") }
        clickPositive()
        // a.txt is there already: the conflict dialog asks; Overwrite replaces it
        waitFor { latestDialogView().findViewById<View>(R.id.option_all) != null }
        clickPositive()
        waitFor { File(dir, "dest/a.txt").readText() == "new" }
        // Overwrite leaves a single a.txt in dest, with no renamed copy.
        assertEquals(listOf("a.txt"), File(dir, "dest").list()!!.toList())

        longTap("a.txt")
        window.Delete()
        clickPositive()
        // Delete asks first. The positive answer removes the file, and the list then drops it.
        waitFor { !File(dir, "a.txt").exists() && "a.txt" !in names() }
    }

    @Test
    fun searchStreamsMatchesFromTheCurrentFolderAndOpenLocationGoesToOne() {
        File(dir, "sub").mkdir()
        File(dir, "sub/Notes.md").writeText("n")
        File(dir, "note.txt").writeText("n")
        File(dir, "other.txt").writeText("o")
        go(dir)
        window.Search()
        val bar = window.getContent()!!
        // note matches Notes.md in the sub folder and note.txt regardless of case; other.txt is
        // left out.
        bar.findViewById<EditText>(R.id.pattern).setText("note")
        bar.findViewById<View>(R.id.done_button).performClick()
        // The names are compared sorted, so the order in which results arrive does not matter.
        waitFor { names().sorted() == listOf("Notes.md", "note.txt") }

        longTap("Notes.md")
        // Open location goes to the folder that holds the selected result.
        window.OpenLocation()
        waitFor { window.file == File(dir, "sub") && names() == listOf("..", "Notes.md") }
    }

    @Test
    fun aZipIsBrowsedLikeAFolderAndItsEntriesCopyOut() {
        java.util.zip.ZipOutputStream(File(dir, "pack.zip").outputStream()).use {
            it.putNextEntry(java.util.zip.ZipEntry("docs/readme.txt")); it.write("read me".toByteArray()); it.closeEntry()
            it.putNextEntry(java.util.zip.ZipEntry("top.txt")); it.write("top".toByteArray()); it.closeEntry()
        }
        go(dir)
        tap("pack.zip")
        // The docs folder comes from the entry path docs/readme.txt and is listed before the top
        // file.
        waitFor { names() == listOf("..", "docs", "top.txt") }
        // An entry opens from a copy in the app's tmp folder
        tap("top.txt")
        waitFor { context.windowManager.windows.any { it is EditorWindow && it.file?.path?.startsWith(AppContext.tmpPath) == true } }
        tap("docs")
        waitFor { names() == listOf("..", "readme.txt") }

        longTap("readme.txt")
        window.Copy()
        val picker = latestDialogView()
        waitFor { ".." in names(picker) }
        // Two steps up lead from docs to the zip's own root, and then to the folder that holds
        // pack.zip.
        tap("..", picker)
        waitFor { "docs" in names(picker) }
        tap("..", picker)
        waitFor { "pack.zip" in names(picker) }
        clickPositive()
        // Paste into that folder writes the entry's content out as a plain file.
        waitFor { File(dir, "readme.txt").exists() && File(dir, "readme.txt").readText() == "read me" }
    }

    @Test
    fun foldersOfAZipWithoutFolderEntriesListSortedByTime() {
        // No entries are written for the folders themselves; docs and img exist only through the
        // file paths.
        java.util.zip.ZipOutputStream(File(dir, "implied.zip").outputStream()).use {
            for (name in listOf("docs/a.txt", "img/b.txt")) { it.putNextEntry(java.util.zip.ZipEntry(name)); it.write(1); it.closeEntry() }
        }
        go(dir)
        try {
            // Sorting by time must still list the implied folders, even though they have no entry
            // of their own.
            FileManager.SORT_BY = "Time"
            tap("implied.zip")
            waitFor { names().sorted() == listOf("..", "docs", "img") }
        } finally {
            FileManager.SORT_BY = "Name"
        }
    }
}
