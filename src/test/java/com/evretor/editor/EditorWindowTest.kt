/*
 * Robolectric tests open files through the app's view path and check the generic editor window.
 * They cover which window class opens, title marking, saving, undo and redo with line numbers,
 * backups of unsaved text, the find, replace and jump bars, a live text size setting, and the
 * background highlighter. The highlighter tests read its private threads and the main looper's
 * message queue by reflection. That lets them wait until a thread sits in a given method, or until
 * a highlight batch is queued, before acting. The companion's helpers are imported by the Java
 * editor tests too.
 */
package com.evretor.editor

import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.text.Selection
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.EditorHighlighter
import unnamed.Highlight
import unnamed.RegexPair
import unnamed.SettingsService
import unnamed.compile
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorWindowTest {

    companion object {
        /**
         * Hands the condition to the shared wait with a limit of 15000, the same figure the
         * highlighter test below uses as its millisecond deadline.
         */
        fun waitFor(condition: () -> Boolean) = AppTestSupport.waitFor(15000, condition = condition)

        fun <T : View> find(view: View, type: Class<T>) = AppTestSupport.find(view, type)
    }

    private val app = AppTestSupport.launch()
    private val dir = File(AppContext.workspacePath)

    /**
     * filterIsInstance keeps the window manager's order, and the tests index into this list, so
     * the order in which files were opened matters.
     */
    private fun editors() = AppTestSupport.appContext(app).windowManager.windows.filterIsInstance<EditorWindow>()

    /**
     * Writes the text before viewing the file, so the editor loads that content. first throws if
     * no editor has the file open.
     */
    private fun open(name: String, text: String): EditorWindow {
        val file = File(dir, name).apply { writeText(text) }
        AppTestSupport.viewFile(app, file)
        return editors().first { it.file == file }
    }

    /**
     * Looks up a bar of the given type under the activity's decor view; the !! makes the test fail
     * at once if no such bar is shown.
     */
    private fun <T : View> bar(type: Class<T>) = find(app.get().window.decorView, type)!!

    private fun clickPositive() = AppTestSupport.clickPositive()

    @Test
    fun viewIntentOpensTheWindowTheExtensionPicksOrTheContentAllows() {
        open("notes.txt", "hello\n")
        open("Main.java", "class Main {\n}\n")
        open("tool.cpp", "int main() { return 0; }\n")
        open("build", "#!/bin/sh\necho hi\n")
        // Content with bytes such as 0 and -1 gets no editor window, which is why the list below
        // holds four windows and not five.
        AppTestSupport.viewFile(app, File(dir, "data.bin").apply { writeBytes(byteArrayOf(0, 1, 2, 3, -1, -2, 0, 127)) })
        // Viewing an already open file again adds no second window.
        AppTestSupport.viewFile(app, File(dir, "notes.txt"))
        // C++ and shell script windows are not in this build: their files open as text
        assertEquals(listOf(EditorWindow::class.java, JavaEditorWindow::class.java, EditorWindow::class.java, EditorWindow::class.java),
            editors().map { it.javaClass })
        assertEquals(listOf("notes.txt", "Main.java", "tool.cpp", "build"), editors().map { it.title })
        // The editor holds the file's text exactly as written, trailing newline included.
        assertEquals("hello\n", editors()[0].text.toString())
        // A location that can't be read leaves no earlier text under it for a save to write there
        editors()[0].editorView.open(Uri.fromFile(File(dir, "missing.txt")))
        assertEquals("", editors()[0].text.toString())
    }

    @Test
    fun editingMarksTheTitleSaveWritesUndoRedoAndLineNumbersFollow() {
        val window = open("notes.txt", "hello\n")
        // insert types at the cursor, so the cursor is moved to the end first.
        window.cursor = window.text.length
        window.insert("a\nb")
        waitFor { window.title == "*notes.txt" }
        // Three lines: hello, a and b. The line view joins one number per line with newlines.
        assertEquals("1\n2\n3", window.lineNumbers.lineView.text.toString())
        window.Save()
        assertEquals("hello\na\nb", File(dir, "notes.txt").readText())
        waitFor { window.title == "notes.txt" }
        // The typed a\nb comes back in two undo steps. The first undo removes only b, and the
        // count stays at three because the newline after a remains. The second undo removes a and
        // its newline, leaving two lines.
        window.undo()
        assertEquals("hello\na\n", window.text.toString())
        assertEquals("1\n2\n3", window.lineNumbers.lineView.text.toString())
        window.undo()
        assertEquals("1\n2", window.lineNumbers.lineView.text.toString())
        window.redo()
        window.redo()
        assertEquals("hello\na\nb", window.text.toString())
        // Tab inserts a tab character where the two redos left the cursor, at the end of the text.
        window.Tab()
        assertEquals("hello\na\nb\t", window.text.toString())
    }

    @Test
    fun closingUnsavedTextKeepsABackupThatTheNextOpenRestores() {
        val window = open("notes.txt", "hello\n")
        window.cursor = 0
        window.insert("draft ")
        // close is called only once the insert has registered as a modification.
        waitFor { window.isModified }
        window.close()
        // Answers the close dialog positively. The file on disk still holds hello afterwards, so
        // this answer does not save; the draft survives only as a backup.
        clickPositive()
        assertTrue(editors().isEmpty())
        assertEquals("hello\n", File(dir, "notes.txt").readText())

        val reopened = open("notes.txt", "hello\n")
        assertEquals("hello\n", reopened.text.toString())
        // The restore is offered as a dialog. Before it is answered the file's own text shows;
        // after it is accepted the draft shows and the window counts as changed again.
        clickPositive()
        assertEquals("draft hello\n", reopened.text.toString())
        waitFor { reopened.title == "*notes.txt" }
    }

    @Test
    fun findWrapsFindAndReplaceRevertsAndJumpGoesToALine() {
        val window = open("notes.txt", "Hello world\nhello again\nbye")
        val text = window.text
        window.Find()
        val find = bar(FindBar::class.java)
        // HELLO is matched without regard to case: Hello at 0 and hello at 12.
        find.findViewById<android.widget.EditText>(R.id.pattern).setText("HELLO")
        val next = find.findViewById<ImageButton>(R.id.next_button)
        val previous = find.findViewById<ImageButton>(R.id.previous_button)
        next.performClick()
        assertEquals(0, Selection.getSelectionStart(text))
        next.performClick()
        // 12 is the start of the second line, after the 11 characters of Hello world and its
        // newline.
        assertEquals(12, Selection.getSelectionStart(text))
        next.performClick()
        // After the last match, next wraps to the top.
        assertEquals(0, Selection.getSelectionStart(text))
        previous.performClick()
        // From the first match, previous wraps to the last one.
        assertEquals(12, Selection.getSelectionStart(text))
        find.findViewById<CheckBox>(R.id.regex_option).isChecked = true
        find.findViewById<android.widget.EditText>(R.id.pattern).setText("a\\w+")
        next.performClick()
        // The first a in the text opens again, at 18, right after hello and a space at 12 to 17.
        // \w+ takes the whole word, so the match ends at 23.
        assertEquals(18, Selection.getSelectionStart(text))
        assertEquals(23, Selection.getSelectionEnd(text))
        // The text became shorter than the last match's end: next searches from the top
        text.delete(12, text.length)
        next.performClick()
        // Puts back the deleted lines so the replace steps below work on the full text.
        text.append("hello again\nbye")

        window.FindAndReplace()
        val replace = bar(FindAndReplaceBar::class.java)
        replace.findViewById<android.widget.EditText>(R.id.pattern).setText("world")
        replace.findViewById<android.widget.EditText>(R.id.replacement).setText("there")
        val replaceNext = replace.findViewById<ImageButton>(R.id.next_button)
        // next selects world, at 6 to 11, so replace has a match to act on.
        replaceNext.performClick()
        val replaceButton = replace.findViewById<ImageButton>(R.id.replace_button)
        replaceButton.performClick()
        assertEquals("Hello there\nhello again\nbye", text.toString())
        // A second press with no new find puts the original back, so there becomes world again.
        replaceButton.performClick()
        assertEquals("Hello world\nhello again\nbye", text.toString())
        // An edit after the find leaves the match stale: replace asks for a new find, next copes with a shorter text
        replaceNext.performClick()
        text.insert(0, ">> ")
        // The three inserted characters moved world away from the found range, so this press
        // leaves the text as it is apart from the prefix.
        replaceButton.performClick()
        assertEquals(">> Hello world\nhello again\nbye", text.toString())
        text.delete(0, 3)
        // After the prefix is removed the text is cut to Hello wo, 8 characters, which is shorter
        // than the stored match end at 11. The following next must still search, and the append
        // then restores the full text.
        text.delete(8, text.length)
        replaceNext.performClick()
        text.append("rld\nhello again\nbye")

        window.JumpTo()
        val jump = bar(JumpBar::class.java)
        jump.findViewById<android.widget.EditText>(R.id.line_number).setText("3")
        jump.findViewById<ImageButton>(R.id.jump_button).performClick()
        assertEquals(24, window.cursor)
    }

    @Test
    fun aChangedTextSizeSettingReachesTheOpenEditor() {
        val window = open("notes.txt", "hello\n")
        val settings = AppTestSupport.appContext(app).getService(SettingsService::class.java)
        settings.settingObject.findByPath("Editor.Text size")!!.setValue(24)
        AppTestSupport.idle()
        // The setting is in dp, so the expected size in pixels comes from the display metrics; the
        // 0.01 allows for float rounding.
        val expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, window.context.resources.displayMetrics)
        assertEquals(expected, window.editorView.editor.textSize, 0.01f)
    }

    /**
     * Fetches one of the highlighter's private Thread fields by name through reflection.
     */
    private fun highlighterThread(window: EditorWindow, name: String) =
        EditorHighlighter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(window.editorView.highlighter) as Thread

    /**
     * True when the thread is in the WAITING state, is not interrupted, and has the named method
     * anywhere on its stack. The tests use this to learn where a highlighter thread has stopped.
     */
    private fun waitsIn(thread: Thread, method: String) =
        thread.state == Thread.State.WAITING && !thread.isInterrupted && thread.stackTrace.any { it.methodName == method }

    /**
     * Pairs each Highlight span's start with the text it covers, sorted by start, so whole results
     * can be compared as one list.
     */
    private fun highlighted(window: EditorWindow) = window.text.getSpans(0, window.text.length, Highlight::class.java)
        .map { window.text.getSpanStart(it) to window.text.subSequence(window.text.getSpanStart(it), window.text.getSpanEnd(it)).toString() }.sortedBy { it.first }

    // Whether the main thread's queue holds a batch of the highlighter's
    private fun highlightsQueued(): Boolean {
        val queue = Looper.getMainLooper().queue
        // Takes the lock on the queue object itself, the same monitor Android's MessageQueue uses
        // for its own changes, while walking the private mMessages list through each message's
        // next field.
        synchronized(queue) {
            var message = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(queue) as Message?
            while (message != null) {
                // A message counts when its callback's class name begins with the highlighter's
                // class name, which also covers the highlighter's nested and lambda classes.
                if (message.callback?.javaClass?.name?.startsWith(EditorHighlighter::class.java.name) == true) return true
                message = Message::class.java.getDeclaredField("next").apply { isAccessible = true }.get(message) as Message?
            }
        }
        return false
    }

    @Test
    fun highlightingTurnedOffDropsTheSpansAlreadyPosted() {
        val window = open("notes.txt", "class A\n")
        window.editorView.addHighlight("class", Color.BLUE)
        window.editorView.highlighter.refresh()
        val thread = highlighterThread(window, "highlightThread")
        val looper = shadowOf(Looper.getMainLooper())
        // Waits for a first pass to settle: spans are present, the highlight thread is idle in
        // sleepOrWait, and nothing is left on the main looper.
        waitFor { highlighted(window).isNotEmpty() && waitsIn(thread, "sleepOrWait") && looper.isIdle }
        // Removes the spans by hand, so any span seen later can only come from the next pass.
        window.text.getSpans(0, window.text.length, Highlight::class.java).forEach { window.text.removeSpan(it) }
        window.editorView.highlighter.refresh()
        // The main thread answers the pass's reads of the visible lines one task at a time, until the pass has
        // posted its spans
        val deadline = System.currentTimeMillis() + 15000
        while (true) {
            // The looper runs one task at a time, and only while the pass is blocked reading
            // visible lines. The loop can therefore stop just after the batch is posted and before
            // that batch runs.
            val waiting = waitsIn(thread, "getFirstVisibleLine") || waitsIn(thread, "getLastVisibleLine")
            if (highlightsQueued()) break
            assertTrue(System.currentTimeMillis() < deadline)
            if (waiting) looper.runOneTask()
            Thread.sleep(20)
        }
        // Highlighting is turned off while the batch still sits in the queue. Idling then runs
        // that batch, which must add no spans.
        window.EnableHighlighting(false)
        AppTestSupport.idle()
        assertEquals(listOf<Pair<Int, String>>(), highlighted(window))
    }

    @Test
    fun closingAnEditorWithHighlightingOffEndsTheHighlighterThreads() {
        val window = open("notes.txt", "hello\n")
        // All three of the highlighter's threads, read by field name before anything is closed.
        val threads = listOf("highlightThread", "cleaningThread", "adjustingThread").map { highlighterThread(window, it) }
        waitFor { threads.all { waitsIn(it, "sleepOrWait") } }
        window.EnableHighlighting(false)
        window.close()
        // Closing the window with highlighting off must still let every one of them end.
        waitFor { threads.none { it.isAlive } }
    }

    @Test
    fun aRangeWhoseStartAndEndAreTheSameTokenIsHighlightedAndCleaned() {
        val window = open("notes.txt", "\"\"\"doc\"\"\" doc\nclass A\n")
        window.editorView.addHighlight("class", Color.BLUE)
        // Colours doc only between an opening and a closing triple quote, where both patterns are
        // the same token.
        window.editorView.addDelimitedHighlight(Regex("doc"), RegexPair("\"\"\"".compile(), "\"\"\"".compile()), Color.GREEN)
        window.editorView.highlighter.refresh()
        // The doc at 3 lies between the quotes and is coloured. The doc at 10, after the closing
        // quotes, is not. class starts at 14, just after the newline at 13.
        waitFor { highlighted(window) == listOf(3 to "doc", 14 to "class") }
        // A class no longer written there loses its colour
        window.text.insert(16, "x")
        // The x lands after cl and makes clxass, which no longer matches, so only the doc span
        // remains.
        waitFor { highlighted(window) == listOf(3 to "doc") }
    }
}
