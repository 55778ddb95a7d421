/*
 * Runs a shell session inside an app window and shows it through a TerminalView. Nothing is built
 * until the window is first opened or becomes visible: initTerminal then starts a TerminalSession,
 * feeds it a startup script and makes the view the window content. onClose and onDestroy finish
 * the session, and restart builds a fresh one. Action-bar actions send tab or arrow keys, toggle
 * Ctrl or paste text through that same session and view. A long click puts the action bar in mode
 * 2, and a click or Done returns it to mode 1.
 */
package com.evretor.terminal

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import java.io.IOException
import unnamed.ColorScheme
import unnamed.SettingBinder
import unnamed.TerminalSession
import unnamed.ToastUtils

open class TerminalWindow : Window(), View.OnClickListener, View.OnLongClickListener, TermSession.OnProcessExitListener {

    /**
     * Stays null until initTerminal succeeds, so every use inside the class is null-safe or
     * guarded.
     */
    @Transient
    var terminalView: TerminalView? = null
        private set

    @Transient
    private var session: TerminalSession? = null

    @Transient
    private var displayMetrics: DisplayMetrics? = null

    /**
     * Set only after initTerminal finishes without an IOException, and cleared by onClose and
     * onDestroy so the next open() builds a new session.
     */
    @Transient
    private var initialized = false

    /**
     * Read only when initTerminal writes the startup script, so setPS1 affects the next started or
     * restarted session, not the running one.
     */
    private var ps1 = "$ "

    /**
     * Kept here so a TerminalView created later starts with the same keyboard state.
     */
    private var keyboardEnabled = true

    override fun init() {
        preferredSlot = "com.evretor.app.slot.bottom"
        title = "Terminal"
        displayMetrics = DisplayMetrics()
        // Screen metrics are captured once here and passed to every TerminalView that initTerminal
        // creates.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // A non-zero result means the permission was not granted
        appContext.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { grantResult: Int ->
            if (grantResult != 0) {
                ToastUtils.showToast(context, "You can't access your files without granting this app the permission to access files")
            }
        }
    }

    /**
     * On IOException the stack trace is printed and initialized is not set, so a later open()
     * tries again.
     */
    protected open fun initTerminal() {
        try {
            session = TerminalSession(
                    "",
                    AppContext.getEnvironment())
            session!!.setProcessExitListener(this)
            // Set the prompt, load the environment and start in the home directory
            session!!.write("PS1='$ps1'\rsource \${QAMAR_HOME}/etc/environment\rcd \$HOME\rclear\r")

            // Stays on until the session reports its process exit through onProcessExit.
            enableProgressBar(true)
            terminalView = TerminalView(context, session, displayMetrics)
            terminalView!!.setKeyboardEnabled(keyboardEnabled)
            terminalView!!.setOnClickListener(this)
            terminalView!!.setOnLongClickListener(this)
            content = terminalView!!
            // Settings are applied only after terminalView exists, since setTextSize does nothing
            // while it is null.
            SettingBinder.applyAnnotatedSettings(context, this)
            initialized = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Any failure to finish the old session is printed and ignored, including the
     * NullPointerException when no session was ever started, so a new session is still attempted.
     */
    fun restart() {
        try {
            session!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        initTerminal()
    }

    fun setColorScheme(foreground: Int, background: Int) {
        terminalView?.setColorScheme(ColorScheme(foreground, background))
    }

    override fun open() {
        if (!initialized) initTerminal()
        super.open()
    }

    fun open(command: String) {
        open()
        write(command)
    }

    fun write(command: String) {
        // The write runs 500 ms later on the view, so a command sent right after open() reaches a
        // session that has just started; with no view, the command is dropped.
        terminalView?.postDelayed({ session!!.write(command) }, 500)
    }

    fun setPS1(ps1: String) {
        this.ps1 = ps1
    }

    /**
     * Stores the value and, if a view already exists, applies it at once.
     */
    var isKeyboardEnabled: Boolean
        get() = keyboardEnabled
        set(keyboardEnabled) {
            this.keyboardEnabled = keyboardEnabled
            if (terminalView != null) {
                terminalView!!.setKeyboardEnabled(keyboardEnabled)
            }
        }

    override fun onVisible() {
        super.onVisible()
        // This checks terminalView rather than initialized, so after onClose the existing view is
        // not rebuilt here; only open() rebuilds it.
        if (terminalView == null) initTerminal()
        terminalView?.requestFocus()
    }

    /**
     * terminalView is left in place and only the session is finished.
     */
    override fun onClose() {
        session?.finish()
        initialized = false
    }

    override fun onPause() {
        terminalView?.onPause()
    }

    override fun onResume() {
        terminalView?.onResume()
    }

    /**
     * All exceptions are swallowed silently, including the NullPointerException when no session
     * exists.
     */
    override fun onDestroy() {
        try {
            session!!.finish()
            initialized = false
        } catch (e: Exception) {
        }
    }

    override fun onProcessExit() {
        enableProgressBar(false)
    }

    @UIAction(icon = R.drawable.ic_action_open, priority = 1)
    fun NewTerminal(): Boolean {
        // The new window shares this window's appContext but gets its own session when it opens.
        TerminalWindow().apply {
            init(this@TerminalWindow.appContext)
            open()
        }
        return true
    }

    @UIAction(icon = R.drawable.ic_action_refresh, priority = 1)
    fun Restart(): Boolean {
        ConfirmationDialog(appContext).apply {
            message = "Are you sure you want to restart the terminal"
            onConfirmedListener = {
                restart()
            }
            open()
        }
        return true
    }

    @UIAction(icon = R.drawable.ic_action_keyboard, priority = 2, toggleable = true, style = 9)
    fun Keys(shown: Boolean): Boolean {
        // The shown flag is ignored; each call toggles the bar that holds the actions whose path
        // is "Keys".
        toggleWindowBar("Keys")
        return true
    }

    @UIAction(icon = R.drawable.ic_key_tab, priority = 3, path = "Keys")
    fun Tab(): Boolean {
        // This writes straight to the session, without the 500 ms delay that write() adds.
        session?.write("\t")
        return true
    }

    @UIAction(priority = 2, path = "Keys")
    fun Ctrl(): Boolean {
        terminalView?.toggleCtrl()
        return true
    }

    /**
     * The window closes only once the dialog is confirmed; if it is not confirmed, the window
     * stays open.
     */
    override fun close() {
        ConfirmationDialog(appContext).apply {
            message = "Are you sure you want to close the terminal."
            onConfirmedListener = {
                super@TerminalWindow.close()
            }
            open()
        }
    }

    @UIAction(icon = R.drawable.ic_key_arrow_up, priority = 4, path = "Keys", pressing = true)
    fun ArrowUp(): Boolean {
        // A synthetic key-down is passed to the view's onKeyDown and handled like a key press on
        // the view; no key-up follows.
        val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        terminalView?.onKeyDown(keyEvent.keyCode, keyEvent)
        return true
    }

    @UIAction(icon = R.drawable.ic_key_arrow_down, priority = 5, path = "Keys", pressing = true)
    fun ArrowDown(): Boolean {
        val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        terminalView?.onKeyDown(keyEvent.keyCode, keyEvent)
        return true
    }

    @UIAction(icon = R.drawable.ic_key_arrow_right, priority = 7, path = "Keys", pressing = true)
    fun ArrowRight(): Boolean {
        val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        terminalView?.onKeyDown(keyEvent.keyCode, keyEvent)
        return true
    }

    @UIAction(icon = R.drawable.ic_key_arrow_left, priority = 6, path = "Keys", pressing = true)
    fun ArrowLeft(): Boolean {
        val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        terminalView?.onKeyDown(keyEvent.keyCode, keyEvent)
        return true
    }

    override fun onClick(view: View) {
        // Only mode 2, entered by a long click, is reset; any other mode is left alone.
        if (actionBar.mode == 2) {
            actionBar.mode = 1
        }
    }

    override fun onLongClick(view: View): Boolean {
        actionBar.mode = 2
        return true
    }

    @UIAction(icon = R.drawable.ic_action_paste, style = 2)
    fun Paste(): Boolean {
        val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboard.primaryClip
        // Only a clip with exactly one item is pasted, and its newlines become spaces, so
        // "ls\npwd" is written as "ls pwd".
        if (clipData != null && clipData.itemCount == 1) {
            write(
                    clipData.getItemAt(0).coerceToText(context).toString().replace("\n", " "))
        }

        // The action bar returns to mode 1 whether or not anything was pasted.
        Done()
        return true
    }

    @UIAction(icon = R.drawable.ic_action_ok, priority = 1, style = 2)
    fun Done(): Boolean {
        actionBar.mode = 1
        return true
    }

    @Setting(path = "Terminal", minimum = 13)
    @PossibleValues(intValues = [10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20])
    open fun setTextSize(size: Int) {
        // While no view exists this does nothing; initTerminal applies the settings again once it
        // creates one.
        if (terminalView != null) terminalView!!.setTextSize(size)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
