/*
 * Provides the plugin entry points that show the console window or run a command in it. Each entry
 * point first asks the app context for an existing ConsoleWindow and only creates and initialises
 * a new one when none is found, so every command runs in the same window. Commands are handed to
 * the window before it is opened.
 */
package com.evretor.console

import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import java.io.File
import unnamed.BasePlugin

@Build(value = ["com.evretor.ide", "com.evretor.ide.java", "com.evretor.terminal", "com.evretor.editor.shellscript"])
class Console(appContext: AppContext) : BasePlugin(appContext) {
    override fun getWindowClasses(): List<Class<*>> {
        return listOf(ConsoleWindow::class.java)
    }

    /**
     * Passing a null directory makes the window run the command in the workspace path.
     */
    fun executeCommand(vararg command: String) {
        executeInDirectory(null, *command)
    }

    /**
     * Reuses the window found by the app context, or creates and initialises one, then starts the
     * command and opens the window; a command already running in it is finished first.
     */
    fun executeInDirectory(dir: File?, vararg command: String) {
        var window = appContext.findWindow(ConsoleWindow::class.java)
        if (window == null) {
            window = ConsoleWindow()
            window.init(appContext)
        }
        window.execute(dir, *command)
        window.open()
    }

    @UIAction(label = "Console", path  = "Show")
    fun Show(): Boolean {
        var window = appContext.findWindow(ConsoleWindow::class.java)
        if (window == null) {
            window = ConsoleWindow()
            window.init(appContext)
        }
        window.open()
        return true
    }

    companion object {
    }
}
