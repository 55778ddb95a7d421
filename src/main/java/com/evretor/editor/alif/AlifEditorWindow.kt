/*
 * Sets up an editor for Alif source: it adds brace-based indent rules, colors keywords, literals
 * and comments with regular expressions, and runs the open file in a terminal. Each highlighting
 * method passes a pattern and a color to the editor view. The indentation methods store values in
 * inherited fields. The terminal is built on the first run and then reused.
 */
package com.evretor.editor.alif

import android.net.Uri
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.java.R
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import com.evretor.terminal.TerminalWindow

@Build("com.evretor.ide")
class AlifEditorWindow(uri: Uri) : IndentingEditorWindow(uri) {
    @Transient
    private var terminal: TerminalWindow? = null
    override fun init() {
        super.init()
        // Indent after an opening brace that is not closed on the same line, dedent on a closing brace
        addOffsetter(".*?\\{(?![^\\}\\n]*\\})")
        addDeoffsetter("\\}")
    }

    @UIAction(icon = R.drawable.ic_play, style = 1)
    fun Run(): Boolean {
        // The terminal is created lazily and reused for later runs
        val terminal =
            this.terminal
                ?: run {
                    val terminal = TerminalWindow()
                    terminal
                        .also { this.terminal = it }
                        .apply {
                            init(this@AlifEditorWindow.appContext)
                            isRestorable = false
                        }
                }
        // The path is shell-quoted so that spaces or quotes in it stay inside one argument, and
        // the carriage return submits the line. file must be non-null here, or the !! throws.
        terminal.open("alifbuilder " + shellQuote(file!!.path) + '\r')
        return true
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen), so a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    @Setting(path = "Editor.Alif.Highlighting", type = SettingType.COLOR, minimum = -0xFFFF5F)
    fun Keywords(color: Int) {
        editorView.highlight("\\b$KEYWORDS\\b", color)
    }

    @Setting(path = "Editor.Alif.Highlighting", type = SettingType.COLOR, minimum = -0xFF01)
    fun Quotes(color: Int) {
        editorView.highlight(QUOTES, color)
    }

    @Setting(path = "Editor.Alif.Highlighting", type = SettingType.COLOR, minimum = -0xFF01)
    fun DoubleQuotes(color: Int) {
        editorView.highlight(DOUBLE_QUOTES, color)
    }

    @Setting(path = "Editor.Alif.Highlighting", type = SettingType.COLOR, minimum = -0xFF01)
    fun SingleLineComments(color: Int) {
        editorView.highlight(SINGLE_LINE_COMMENT, color)
    }

    @Setting(path = "Editor.Alif.Highlighting", type = SettingType.COLOR, minimum = -0xFF01)
    fun MultiLineComments(color: Int) {
        editorView.highlight(MULTI_LINE_COMMENT, color)
    }

    @Setting(path = "Editor.Alif", minimum = 4)
    fun Indentation(length: Int) {
        indentation = length
    }

    @Setting(path = "Editor.Alif", defaultValue = "Spaces")
    @PossibleValues(stringValues = ["Tabs", "Spaces"])
    fun IndentationType(type: String) {
        indentationType = type
    }

    companion object {
        private val serialVersionUID = 0L
        /**
         * Matches a double quote that is not escaped by a single backslash. It then takes the text
         * up to the next unescaped quote on that line, or, if there is none, the rest of the line
         * up to a newline or the end of input.
         */
        private val DOUBLE_QUOTES = "(?<![^\\\\]\\\\)" + "\"([^\n]*?" + "(?<![^\\\\]\\\\)" + "\"" + "|(.*?(\n|\\z)))"
        /**
         * A character literal: a quote, an optional backslash, one non-newline character and the
         * closing quote, so both 'a' and '\n' match.
         */
        private val QUOTES = "(?<![^\\\\]\\\\)" + "'(\\\\)?[^\n]" + "(?<![^\\\\]\\\\)" + "'"
        private val SINGLE_LINE_COMMENT = "//[^\\n]*(?:\\n|\\Z)"
        private val MULTI_LINE_COMMENT = "/\\*.*?\\*/|/\\*.*"
        private val KEYWORDS = "(?:\u0627\u0646\u0642\u0644|\u0645\u062a\u063a\u064a\u0631|\u0635\u0646\u0641|\u0639\u0627\u0645\u0644|\u062a\u0642\u0633\u064a\u0645|\u0644\u0648|\u0637\u0627\u0644\u0645\u0627)"
    }
}
