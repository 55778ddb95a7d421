/*
 * Records every edit to the editor's text as a reversible change and replays changes from undo and
 * redo stacks. It acts as a `TextWatcher`: before each change it stores the replaced range and old
 * text, and it clears the redo stack. Undo and redo detach the watcher and swap the stored text
 * with what is currently in the range. They then move the change to the opposite stack. While the
 * swap runs, an `UndoSpan` covers the inserted text so other code can recognise edits made by undo
 * or redo.
 */
package com.evretor.editor

import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher

import java.io.Serializable
import java.util.Stack

class UndoManager(editorView: EditorView) : TextWatcher, Serializable {


    /**
     * Not serialized, so after deserialization it is null and must be assigned again before `undo`
     * or `redo`. The setter moves the text watcher registration from the old editor view to the
     * new one.
     */
    @Transient var editorView: EditorView? = editorView
        set(editorView) {
            field?.removeTextWatcher(this)

            field = editorView
            field?.addTextWatcher(this)
        }


    private val editor: EditText
        get() = editorView!!.editor

    /**
     * A property initializer writes the backing field directly without calling the setter, so this
     * assignment is what registers the watcher.
     */
    init {
        this.editorView = editorView
    }


    private val undoStack = Stack<TextChange>()
    private val redoStack = Stack<TextChange>()

    private val undoSpan = UndoSpan()


    /**
     * Swaps the change's stored text with the current text in its range and stores the replaced
     * text back into the change. For example, typing "abc" over "x" at 5 records start 5, end 8,
     * text "x". Undo restores "x", and the change becomes start 5, end 6, text "abc".
     */
    fun undo() {
        try {
            editor.requestFocus()

            if (undoStack.size == 0) return

            // Detached so the replacement is not recorded as a new edit by `beforeTextChanged`.
            editor.removeTextChangedListener(this)
            val c = undoStack.pop()
            val e = editor.text!!
            val sb = e.subSequence(c.start, c.end)
            val s = sb.toString()
            val ss = SpannableStringBuilder(c.text)

            // The span is exclusive-inclusive and covers exactly the inserted text, which is the
            // shape `isUndoSpanned` checks for.
            ss.setSpan(undoSpan, 0, ss.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            editorView!!.setFreezeTextListeners(true)
            e.replace(c.start, c.end, ss)
            editorView!!.setFreezeTextListeners(false)
            e.removeSpan(undoSpan)

            // Puts the cursor right after the restored text.
            Selection.setSelection(e, c.start + ss.length)

            c.text = s
            c.end = c.start + ss.length

            redoStack.push(c)
            editor.addTextChangedListener(this)
        } catch (e: Exception) {
            // Any failure empties both stacks instead of leaving them out of step with the text.
            e.printStackTrace(); clear()
        }

    }

    /**
     * Mirrors `undo` with the stacks swapped. The change above, now start 5, end 6, text "abc",
     * puts "abc" back, and the change returns to end 8, text "x".
     */
    fun redo() {
        try {
            editor.requestFocus()

            if (redoStack.size == 0) return

            editor.removeTextChangedListener(this)
            val c = redoStack.pop()
            val e = editor.text!!
            val sb = e.subSequence(c.start, c.end)
            val s = sb.toString()
            val ss = SpannableStringBuilder(c.text)

            ss.setSpan(undoSpan, 0, ss.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            editorView!!.setFreezeTextListeners(true)
            e.replace(c.start, c.end, ss)
            editorView!!.setFreezeTextListeners(false)
            e.removeSpan(undoSpan)

            Selection.setSelection(e, c.start + ss.length)

            c.text = s
            c.end = c.start + ss.length

            undoStack.push(c)

            editor.addTextChangedListener(this)
        } catch (e: Exception) {
            e.printStackTrace(); clear()
        }

    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
    }

    fun invalidate() {
        editorView = null
    }

    /**
     * `count` characters at `start` are about to be replaced by `after` new ones, so the change
     * covers the new range and keeps the old text. Any new edit invalidates the redo history.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        val c = TextChange()
        c.start = start
        c.end = start + after
        c.text = s.subSequence(start, start + count).toString()
        undoStack.push(c)
        redoStack.clear()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {

    }


    class UndoSpan : Serializable {

        companion object {
            private const val serialVersionUID = 0L
        }
    }

    private class TextChange : Serializable {

        var start: Int = 0
        var end: Int = 0
        var text: String? = null

        override fun toString(): String {
            return "s " + start + " e " + end + " " + text
        }

        companion object {
            private const val serialVersionUID = 0L
        }
    }

    companion object {
        private const val serialVersionUID = 1L


        // The names the windows call
        fun isUndo(s: Spanned) = isUndoSpanned(s)

        fun isFromUndo(s: Spanned) = isUndoSpanned(s)

        fun isUndoOperation(s: Spanned) = isUndoSpanned(s)

        /**
         * Returns true only when the first `UndoSpan` found covers `s` from 0 to its full length.
         */
        fun isUndoSpanned(s: Spanned): Boolean {
            val spans = s.getSpans(0, s.length, UndoSpan::class.java)

            if (spans.isNotEmpty()) {
                val start = s.getSpanStart(spans[0])
                val end = s.getSpanEnd(spans[0])
                return start == 0 && end == s.length
            }

            return false
        }
    }


}
