/*
 * Runs a real shell behind a TerminalWindow and checks what reaches its view: command output with
 * ANSI styles stripped, paste, the Keys bar with arrow history, restart, reopen and close. Each
 * test instance gets a new app and a terminal that is inited and opened in the property
 * initialisers. Input goes in through the view's input connection followed by an Enter key event.
 * Output is awaited by polling the shown text while the main looper is advanced.
 */
package com.evretor.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalWindowTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)
    private val terminal = TerminalWindow().also { it.init(context); it.open() }
    /**
     * terminalView is replaced on restart and on reopen, so it is read afresh at each use.
     */
    private val view get() = terminal.terminalView!!
    private val shown get() = view.text.toString()

    /**
     * Polls every 50 ms of real time and advances the main looper by 100 ms each round. It fails
     * after 20 seconds with the text shown so far.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("no $what in: $shown")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    // Output lines follow the shell's prompts on the same line (there is no terminal device)
    private fun waitForLine(line: String, times: Int = 1) =
        waitFor(line) { shown.split('\n').count { it.endsWith("$ " + line) || it == line } >= times }

    private fun typeLine(line: String) {
        // commitText puts the line into the input, and Enter then sends it to the shell.
        view.onCreateInputConnection(EditorInfo())!!.commitText(line, 1)
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun confirm() = AppTestSupport.clickPositive()

    @Test
    fun typedLinesRunInTheShellAndTheirOutputShows() {
        // Covers arithmetic expansion, $HOME, and a bold escape sequence whose escape characters
        // must not be shown.
        typeLine("echo \$((6 * 7)) in \$HOME; printf '\\033[1mbo\\033[0mld\\n'")
        waitForLine("42 in " + AppContext.homePath)
        waitForLine("bold")
        assertFalse(shown.contains("\u001b"))
        // The view's text size is 13 sp, converted with the scaled density.
        assertEquals(13f * context.context.resources.displayMetrics.scaledDensity, view.textSize, 0.01f)
        // the shell read etc/environment, and printed no error line before the first command's output
        assertEquals(shown, 1, shown.substringBefore("42 in").count { it == '\n' })
        typeLine("echo \$TMPDIR")
        waitForLine(AppContext.tmpPath)
    }

    @Test
    fun pasteKeysRestartAndCloseWork() {
        val clipboard = context.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The expected output "pasted echo-twice" shows the pasted newline arriving as a space, so
        // both lines run as one echo.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "echo pasted\necho-twice"))
        terminal.Paste()
        // 600 ms of looper time lets the paste land before Enter is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        typeLine("")
        waitForLine("pasted echo-twice")

        terminal.actionBar.findAction("Keys")!!.performClick(view)
        // The empty quotes keep the typed command from matching the awaited output "up" before the
        // shell has run it.
        typeLine("echo u\"\"p")
        waitForLine("up")
        // Recalls the last command, so Enter runs it again and "up" must appear twice.
        terminal.ArrowUp()
        typeLine("")
        waitForLine("up", 2)

        val before = view
        terminal.Restart()
        // Restart and close each ask for confirmation, which is accepted by clicking the positive
        // button.
        confirm()
        assertNotSame(before, view)
        typeLine("echo a\"\"gain")
        waitForLine("again")

        terminal.close()
        confirm()
        assertFalse(context.windowManager.windows.contains(terminal))
    }

    @Test
    fun aTerminalOpenedAgainAfterDestroyStartsANewSession() {
        val before = view
        // Dropping the terminal's resources and opening it again must build a new view and a
        // working shell.
        terminal.onDestroy()
        terminal.open()
        assertNotSame(before, view)
        typeLine("echo a\"\"live")
        waitForLine("alive")
    }
}
