/*
 * Runs a command in a terminal session and shows it in a dockable window. Each run creates a fresh
 * session and TerminalView and replaces the window content with them. The directory and command
 * are kept for restart, while the view, the session and the running flag are transient. The
 * session's exit callback clears the running state, which Stop checks. init must run before
 * execute, because it fills in the display metrics that execute needs.
 */
package com.evretor.console

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.WindowManager
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.terminal.TermSession
import com.evretor.terminal.TerminalView
import java.io.File
import java.io.IOException
import unnamed.ColorScheme
import unnamed.SettingBinder
import unnamed.TerminalSession
import unnamed.ToastUtils

open class ConsoleWindow : Window(), TermSession.OnProcessExitListener {
    @Transient
    private var terminalView: TerminalView? = null
    @Transient
    private var session: TerminalSession? = null
    @Transient
    private lateinit var displayMetrics: DisplayMetrics
    private var command: Array<out String>? = null
    @Transient
    private var running: Boolean = false
    private var dir: File? = null

    override fun init() {
        setPreferredSlot("com.evretor.app.slot.bottom")
        title = "Console"

        displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            displayMetrics
        )
    }

    fun execute(vararg command: String) {
        execute(null, *command)
    }

    /**
     * Builds a quoted argument line and writes "exec consolerun" with it into a new session,
     * ending with a carriage return. For example, dir /w with tokens echo and it's gives '/w'
     * 'echo' 'it'\''s'. If an IOException is thrown, running stays false and dir and command are
     * not updated.
     */
    fun execute(dir: File?, vararg command: String) {
        if (running) {
            // finish, not terminate: the old session's exit must not reach the new one
            session?.finish()
        }
        try {
            session = TerminalSession("", AppContext.getEnvironment())
            session!!.setProcessExitListener(this)
            val buffer = StringBuilder()            
            if (dir != null)
                buffer.append(shellQuote(dir.path))
            else buffer.append(shellQuote(AppContext.workspacePath))
            buffer.append(' ')
            for (token in command) {
                buffer.append(shellQuote(token)).append(' ')
            }
            // Removes the trailing space left after the last token.
            buffer.deleteCharAt(buffer.length - 1)
            session!!.write("exec consolerun $buffer\r")

            enableProgressBar(true)
            terminalView = TerminalView(context, session!!, displayMetrics)
            terminalView!!.setColorScheme(ColorScheme(Color.BLACK, Color.WHITE))
            setContent(terminalView!!)
            SettingBinder.applyAnnotatedSettings(context, this)
            this.running = true    
            this.dir= dir
            this.command = command        
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close the quote,
     * add an escaped quote, reopen the quote), so the shell reads the value as one literal word.
     */
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    override fun onVisible() {
        super.onVisible()
        if (terminalView != null) {
            terminalView!!.requestFocus()
        }
    }

    override fun onClose() {
        if (session != null) {
            session!!.finish()
        }
    }

    override fun onPause() {
        if (terminalView != null) {
            terminalView!!.onPause()
        }
    }

    override fun onResume() {
        if (terminalView != null) {
            terminalView!!.onResume()
        }
    }

    override fun onDestroy() {
        try {
            session!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Called by the session when its process exits; after this, Stop reports that nothing is
     * running.
     */
    override fun onProcessExit() {
        enableProgressBar(false)
        running = false
    }

    @UIAction(icon = R.drawable.ic_tint_refresh, label = "Restart")
    fun restart(): Boolean {
        if (command != null) {
        	execute(dir, *command!!)
        	return true
        }
        return false
    }

    @UIAction(icon = R.drawable.ic_tint_stop)
    fun Stop(): Boolean {
        when {
            !running -> {
                ToastUtils.showToast(context, "The console is not running")
                return false
            }
            else -> session!!.terminate()
        }
        return true
    }

    /**
     * The window is closed only if the user confirms the dialog.
     */
    override fun close() {
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("Are you sure you want to close the console.")
        dialog.setOnConfirmedListener { super.close() }
        dialog.open()
    }

    /**
     * The text size can be chosen from 10 to 30.
     */
    @PossibleValues(
        intValues = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30]
    )
    @Setting(path = "Console", minimum = 15)
    fun setTextSize(i: Int) {
        terminalView?.setTextSize(i)
    }
    
    companion object {
        private  const val serialVersionUID: Long = 1L
    }
}
