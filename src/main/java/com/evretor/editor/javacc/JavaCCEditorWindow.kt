/*
 * Adds JavaCC grammar support to the generic editor window. When the user types a single opening
 * bracket or quote, the matching closer is inserted and the cursor is put back between the pair.
 * Text that comes from undo or redo is skipped. The run action first checks that a javacc
 * executable is on the path. It then sends a javacc command for the current file to a terminal
 * window that is created on first use and reused afterwards. The settings methods apply the chosen
 * colours for quoted text and comments to the editor view.
 */
package com.evretor.editor.javacc

import android.net.Uri
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.widget.Toast

import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.EditorView
import com.evretor.editor.EditorWindow
import com.evretor.editor.UndoManager
import com.evretor.editor.java.R
import unnamed.executeCommand
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import com.evretor.terminal.TerminalWindow

import unnamed.CommonOffsetters

@Build(value = ["com.evretor.ide"])
class JavaCCEditorWindow(uri: Uri) : EditorWindow(uri), EditorView.OnTextAddedListener
{
    override fun init()
    {
        super.init()

        // Registers this window for text-added callbacks, which are what drive the bracket
        // auto-closing below.
        editorView.addOnTextAddedListener(this)
    }

    override fun onTextAdded(text: Editable, i: Int, addedText: Spanned)
    {
        super.onTextAdded(text, i, addedText)

        // Ignore undo/redo operations
        if (UndoManager.isUndoOperation(addedText))
        {
            // Replayed edits already contain any closer inserted the first time, so closing again
            // here would double it.
            return
        }

        // Auto close bracket for newly added text
        if (addedText.length == 1)
        {
            // Only one-character additions count as typing, so pasted text such as "(x" is left
            // alone; for a single character, i is its index.
            autoCloseBracket(i)
        }
    }

    // Picks the partner of the character at i, using Char.MIN_VALUE to mean no partner. Quotes are
    // only paired when the previous character is not the same quote, so typing ' right after '
    // adds no third quote.
    private fun autoCloseBracket(i: Int)
    {
        val editable = text
        val chr = editable[i]
        var closingBracket = Char.MIN_VALUE
        when (chr)
        {
            '(' -> closingBracket = ')'
            '[' -> closingBracket = ']'
            '{' -> closingBracket = '}'
            '"', '\'' ->
            {
                if (i == 0 || editable[i - 1] != chr)
                {
                    closingBracket = chr
                }
            }
            else -> closingBracket = Char.MIN_VALUE
        }

        if (closingBracket != Char.MIN_VALUE)
        {
            // The closer goes right after the typed character. The cursor sits at the insertion
            // point and is pushed past the new closer, so one step left puts it between the pair;
            // typing ( in foo gives foo(|).
            editable.insert(i + 1, closingBracket.toString())
            Selection.moveLeft(editable as Spannable, editorView.layout)
        }
    }

    @UIAction(icon = R.drawable.run, priority = 1)
    fun Run(): Boolean
    {
        // Unsaved edits are not written first, so the user only confirms running the file as it is
        // on disk; the method returns true in both branches.
        if (!isModified)
                run()
        else
            ConfirmationDialog(appContext).also {
                it.setMessage("File not saved.\nAre you sure you want to run.")
                it.setOnConfirmedListener { run() }
                it.setPositiveButtonText("Yes")
            }.open()
        return true
    }

    fun run()
    {
        // which exits with a nonzero status when javacc is not found on the path, and that status
        // stops the run with a toast.
        val process = AppContext.executeCommand("which", "javacc")
        try
        {
            // If waiting is interrupted, the check is skipped and the run goes ahead as if javacc
            // were present.
            if (process.waitFor() != 0)
            {
                Toast.makeText(context, "JavaCC is not installed", Toast.LENGTH_LONG).show()
                return
            }
        }
        catch (e: InterruptedException)
        {
        }

        val f = file
        var tw: TerminalWindow? = terminal
        // A terminal is created only on the first run and changes into the file's directory just
        // once. Later runs reuse that shell in whatever directory it is in by then.
        if (tw == null)
        {
            tw = TerminalWindow()
            terminal = tw
            tw.init(appContext)
            tw.isRestorable = false
            tw.open()
            val parent = f!!.absoluteFile.parent
            tw.write("cd ${shellQuote(parent)}\r")
        }
        else
        {
            tw.open()
        }

        val filePath = f!!.absolutePath
        // \r acts as Enter, and clearing first leaves only this run's output on screen. The
        // absolute path works whatever the shell's current directory is.
        tw.write("clear\rjavacc ${shellQuote(filePath)}\r")
    }

    // Quotes a value for the shell so that paths with spaces or special characters stay one argument
    private fun shellQuote(value: String?): String = "'" + value.toString().replace("'", "'\\''") + "'"

    // region Settings

    @Setting(path = "Editor.JavaCC.Highlighting",
             type = SettingType.COLOR, minimum = 0xff008000.toInt())
    // Each settings method receives the colour chosen under Editor.JavaCC.Highlighting and hands
    // it to the editor view together with the matching offsetter.
    fun SingleQuotes(color: Int)
    {
        editorView.highlight(CommonOffsetters.singleQuotes(), color, true)
    }

    @Setting(path = "Editor.JavaCC.Highlighting",
             type = SettingType.COLOR, minimum = 0xff008000.toInt())
    fun DoubleQuotes(color: Int)
    {
        editorView.highlight(CommonOffsetters.doubleQuotes(), color, true)
    }

    @Setting(path = "Editor.JavaCC.Highlighting",
             type = SettingType.COLOR, minimum = 0xff888888.toInt())
    fun SingleLineComments(color: Int)
    {
        editorView.highlight(CommonOffsetters.singleLineComments(), color)
    }

    @Setting(path = "Editor.JavaCC.Highlighting",
             type = SettingType.COLOR, minimum = 0xff888888.toInt())
    fun MultiLineComments(color: Int)
    {
        // Only the block-comment highlight passes multiLine = true, since these comments can run
        // over several lines.
        editorView.highlight(CommonOffsetters.multiLineComments(), color, multiLine = true)
    }

    // endregion

    @Transient
    private var terminal: TerminalWindow? = null

    companion object
    {
        // The terminal field is @Transient, so after a window is restored it is null and the next
        // run builds a new terminal.
        private const val serialVersionUID = 2L
    }
}
