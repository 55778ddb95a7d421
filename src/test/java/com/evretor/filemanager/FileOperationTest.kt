/*
 * Robolectric tests run copy operations on folders in the workspace, answer the conflict dialog
 * through its buttons, and then check the files on disk. Every operation here is built with
 * operationType 1 and has its nodes and destination filled in before startOperation. A last test
 * shows two operation notifications and checks which one a tap clears.
 */
package com.evretor.filemanager

import android.app.AlertDialog
import android.app.NotificationManager
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FileOperationTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)
    private val dir = File(AppContext.workspacePath, "ops").apply { mkdirs() }

    private fun waitFor(condition: () -> Boolean) = AppTestSupport.waitFor(15000, condition = condition)

    /**
     * Fills nodes, destination and type first, because startOperation runs with whatever is set at
     * that point.
     */
    private fun copy(destination: File, vararg files: File) = FileOperation(context).apply {
        nodes.addAll(files.map { FileNode(it) })
        this.destination = destination
        operationType = 1
        startOperation()
    }

    /**
     * Only a showing AlertDialog that holds the option_all view counts. An earlier conflict dialog
     * that was already answered is not picked up again.
     */
    private fun openConflict() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .firstOrNull { it.isShowing && it.findViewById<android.view.View>(R.id.option_all) != null }

    @Test
    fun eachConflictAnswerCountsOnceWithoutApplyToAll() {
        val source = File(dir, "src").apply { mkdir() }
        val dest = File(dir, "dest").apply { mkdir() }
        for (name in listOf("a.txt", "b.txt")) {
            File(source, name).writeText("new")
            File(dest, name).writeText("old")
        }
        copy(dest, File(source, "a.txt"), File(source, "b.txt"))
        // Skip the first conflict, then Rename the second: the second answer is not masked by the first
        waitFor { openConflict() != null }
        // The negative button skips one file and the neutral button copies the other under a (1)
        // name. dest ends with three entries, and both originals still read old.
        openConflict()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { openConflict() != null }
        openConflict()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { dest.list()!!.size == 3 }
        assertEquals(listOf("old", "old"), listOf("a.txt", "b.txt").map { File(dest, it).readText() })
        assertEquals(1, dest.list()!!.count { it == "a(1).txt" || it == "b(1).txt" })
    }

    @Test
    fun aFolderCanGoIntoASiblingSharingItsNamePrefixButNotIntoItself() {
        val x = File(dir, "x").apply { mkdir() }
        File(x, "f.txt").writeText("f")
        val xy = File(dir, "xy").apply { mkdir() }
        // xy starts with the same letter as x but is not inside it, so this copy must go ahead.
        copy(xy, x)
        waitFor { File(xy, "x/f.txt").exists() }

        // Copying x into its own sub folder must not happen. The sleep and idle give the operation
        // time to act before the check.
        copy(File(x, "sub").apply { mkdir() }, x)
        Thread.sleep(500)
        AppTestSupport.idle()
        assertFalse(File(x, "sub/x").exists())
    }

    @Test
    fun copyingAFileOfUnknownSizeFinishesOnlyOnceItIsCopied() {
        val gz = File(dir, "notes.txt.gz")
        java.util.zip.GZIPOutputStream(gz.outputStream()).use { it.write("notes".toByteArray()) }
        // The decoded notes.txt inside the .gz reports its size as unknown (-1)
        val decoded = FileNode(gz).children.single()
        val copy = File(File(dir, "out").apply { mkdir() }, "notes.txt").apply { writeText("old") }
        var textWhenFinished: String? = null
        FileOperation(context).apply {
            nodes.add(decoded)
            destination = copy.parentFile
            operationType = 1
            // The listener reads the file at the moment the finish is reported. A finish reported
            // before the bytes were written would record old instead of notes.
            finishedListener = object : FileManager.OnFileOperationFinishedListener {
                override fun onFileOperationFinished() { textWhenFinished = copy.readText() }
            }
            startOperation()
        }
        waitFor { openConflict() != null }
        // The positive answer overwrites the existing notes.txt.
        openConflict()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { textWhenFinished != null }
        assertEquals("notes", textWhenFinished)
    }

    @Test
    fun tappingTheSecondOfTwoOperationNotificationsClearsThatOne() {
        // Two notifications, each found through its own object's hashCode, which is what the
        // lookups below use as the id.
        val notifs = (1..2).map { FileOperationNotif(FileOperation(context).apply { operationType = 1 }).apply { showNotification() } }
        val manager = shadowOf(context.context.getSystemService(NotificationManager::class.java))
        // Delivers the second notification's tap intent to the activity. Only that notification
        // may be cleared; the first must stay.
        app.newIntent(shadowOf(manager.getNotification(notifs[1].hashCode()).contentIntent).savedIntent)
        AppTestSupport.idle()
        assertNull(manager.getNotification(notifs[1].hashCode()))
        assertNotNull(manager.getNotification(notifs[0].hashCode()))
    }
}
