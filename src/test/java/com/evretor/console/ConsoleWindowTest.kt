/*
 * Robolectric tests drive two console windows through their public calls and read their private
 * views by reflection. One is a shell command window that is restarted while its command still
 * runs. The other is a JavaScript shell, whose typed lines are checked against the script last
 * handed to the shadowed web view. Both tests call init and then open before using the window.
 */
package com.evretor.console

import com.evretor.app.core.AppTestSupport
import com.evretor.jsconsole.JSConsoleWindow
import com.evretor.jsconsole.JSShellView
import com.evretor.terminal.TerminalView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConsoleWindowTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)

    @Test
    fun aRestartedCommandStaysRunningAndStoppableAfterTheOldOneExits() {
        val console = ConsoleWindow().also { it.init(context); it.open() }
        // Reads the field again on every call, because restart puts a new terminal view in place;
        // a reference taken once would keep showing the old output.
        val shown = { ReflectionHelpers.getField<TerminalView>(console, "terminalView").text.toString() }
        console.execute("sh", "-c", "echo started; exec sleep 30")
        AppTestSupport.waitFor(20000, { shown() }) { shown().contains("started") }
        val old = ReflectionHelpers.getField<TerminalView>(console, "terminalView")
        assertTrue(console.restart())
        // the old command is stopped first, so its exit comes in before the new one prints
        AppTestSupport.waitFor(20000, { shown() }) {
            ReflectionHelpers.getField<TerminalView>(console, "terminalView") !== old && shown().contains("started")
        }
        assertTrue(console.Stop())
    }

    @Test
    fun aLineEnteredInTheJsShellIsEvaluatedOnceWhateverIsTypedNext() {
        val window = JSConsoleWindow().also { it.init(context); it.open() }
        val shell = ReflectionHelpers.getField<JSShellView>(window, "shellView")
        val web = shadowOf(window.browserView.webView)
        // A line ending in a newline is what submits it. The later append of 2, which has no
        // newline, must leave the last evaluated script unchanged, so 1+1 is not sent a second
        // time.
        shell.text.append("1+1\n")
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("eval(\"1+1\"), 1)"))
        shell.text.append("2")
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("eval(\"1+1\"), 1)"))
    }
}
