package com.evretor.editor.util

import android.net.Uri
import android.text.Editable
import android.text.Selection
import com.evretor.editor.code.CodeEditorWindow
import java.util.regex.Matcher
import java.util.regex.Pattern
import unnamed.Offsetter

/**
 * A base editor window for C-family languages, which continues block comments on new lines.
 */
abstract class CFamilyEditorWindow(uri: Uri) : CodeEditorWindow(uri) {
    /**
     * Register the neutrals, offsetters and deoffsetters used for indentation.
     */
    override fun init() {
        super.init()
        addNeutrals(getQuotes() + getComments())
        addOffsetters(getOffsetters())
        addDeoffsetters(getDeoffsetters())
    }

    /**
     * Insert helper text onto a new line based on the previous indent.
     *
     * @param indent The indent to maintain.
     */
    override fun onIndent(indent: String) {
        val text: Editable = getText()
        val cursorPos: Int = Selection.getSelectionStart(text)
        val prevLine: String? = getLineBeforeCursor()
        // a block comment opened, and not closed, on the previous line
        if ((prevLine ?: "").matches("\\s*/\\*(?!.*\\*/).*".toRegex())) {
            val cursorToEnd: String = text.subSequence(cursorPos, text.length).toString()
            val docEnd: Pattern = Pattern.compile("^\\s*\\*/ *$", Pattern.MULTILINE)
            val docEndM: Matcher = docEnd.matcher(cursorToEnd)
            var docEndPos = -1
            if (docEndM.find()) {
                docEndPos = docEndM.start()
            }
            val commentStart: Pattern = Pattern.compile("^\\s*/\\*.*$", Pattern.MULTILINE)
            val commentStartM: Matcher = commentStart.matcher(cursorToEnd)
            var commentStartPos = -1
            if (commentStartM.find()) {
                commentStartPos = commentStartM.start()
            }
            if (docEndPos != -1 && (commentStartPos == -1 || commentStartPos >= docEndPos)) {
                editorView.insertText(" * ")
            } else {
                editorView.insertText(" * \n" + indent + " */")
                Selection.setSelection(text, cursorPos + 3)
            }
        } else if ((prevLine ?: "").matches("\\s*\\*(?!/).*".toRegex())) {
            editorView.insertText(" * ")
        }
    }

    /**
     * Get all the possible offsetters embedded in the language.
     *
     * @return The list of possible offsetters.
     */
    protected abstract fun getOffsetters(): List<Offsetter>

    /**
     * Get all the possible deoffsetters embedded in the language.
     *
     * @return the list of possible deoffsetters.
     */
    protected abstract fun getDeoffsetters(): List<Offsetter>

    /**
     * Get a list of the quotes symbols used in the language.
     *
     * @return The list of Offsetters.
     */
    protected abstract fun getQuotes(): List<Offsetter>

    /**
     * Get a list of the comments symbols used in the language.
     *
     * @return The list of Offsetters.
     */
    protected abstract fun getComments(): List<Offsetter>

    companion object {
        /**
         * A UID for serializing.
         */
        private val serialVersionUID = 0L
    }
}
