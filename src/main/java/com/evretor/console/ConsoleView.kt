/*
 * Provides a scrollable terminal-like text view in which output is appended at the end and only
 * the text after it can be edited as input. The class is its own filter, text watcher and key
 * listener on the inner EditText. The offset inputStart splits the read-only output from the
 * editable input. The filter rejects edits before that offset, the watcher turns each completed
 * line into a listener call and a history entry, and the key listener handles history navigation.
 */
package com.evretor.console

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Selection
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import com.evretor.app.core.AppContext
import unnamed.SpanRangeUtils

open class ConsoleView(appContext: AppContext) : ScrollView(appContext.context), InputFilter,
    TextWatcher, View.OnKeyListener {

    private val editText = EditText(context)
    private val history = ArrayList<CharSequence>()
    /**
     * Index into history, where 0 is the newest entry and -1 means the user's unsent input is
     * shown.
     */
    private var historyIndex = -1
    /**
     * Span of the latest insertion, recorded by onTextChanged and consumed by afterTextChanged; -1
     * when nothing is pending.
     */
    private var changeStart = -1
    private var changeEnd = -1
    var onInputEnteredListener: OnInputEnteredListener? = null
    /**
     * Offset where editable input begins; everything before it is output or already-submitted
     * lines.
     */
    private var inputStart = 0
    var historyEnabled = false
    @get:JvmName("isHistoryEnabled_") @set:JvmName("setHistoryEnabled_")
    var isHistoryEnabled: Boolean
        get() = historyEnabled
        set(value) {
            historyEnabled = value
        }
    /**
     * Input the user had typed before starting history navigation, restored when navigating back
     * down to index -1.
     */
    private var pendingInput: CharSequence? = null
    /**
     * Lets appendOutput through the filter even when no input listener is set.
     */
    var writingOutput = false

    init {
        isFillViewport = true
        editText.gravity = Gravity.TOP
        editText.addTextChangedListener(this)
        editText.filters = arrayOf(this)
        editText.setOnKeyListener(this)
        editText.background = null
        editText.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        editText.isHorizontallyScrolling = false
        addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        changeStart = start
        changeEnd = start + count
    }

    /**
     * Splits the inserted input into complete lines. For example, with inputStart 10 and "ls\n"
     * typed at offset 10, input is "ls\n", the line "ls" is reported, and inputStart becomes 13.
     * Text after the last newline stays as pending input. Deletions (start == end) and changes
     * that end before inputStart are ignored.
     */
    override fun afterTextChanged(s: Editable) {
        var start = changeStart
        var end = changeEnd
        changeStart = -1
        changeEnd = -1
        if (start == end || end < inputStart) {
            return
        }
        val inputOffset = inputStart
        val input = s.subSequence(inputStart, end)
        start = 0
        end = input.indexOf('\n', start)
        while (end != -1) {
            val line = input.subSequence(start, end)
            onInputEnteredListener?.onInputEntered(line)
            if (historyEnabled && !line.isBlank()) {
                history.add(0, line)
                historyIndex = -1
                pendingInput = null
            }
            start = end + 1
            // Only moves inputStart forward, so later lines never move it back.
            if (inputStart < inputOffset + start) {
                inputStart = inputOffset + start
            }
            end = input.indexOf('\n', start)
        }
        if (input.contains('\n')) {
            trimOutput()
        }
    }

    /**
     * Returning the replaced part of dest cancels the edit, and returning null accepts it. Without
     * a listener the view is read-only unless output is being written, and any edit that starts
     * before inputStart is rejected.
     */
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val prevent by lazy {
            dest.subSequence(dstart, dend)
        }
        if (onInputEnteredListener == null && !writingOutput) {
            return prevent
        }
        if (dstart < inputStart) {
            return prevent
        }
        // A newline typed in the middle of the input is not inserted there; a newline is appended
        // at the end instead, so the whole line is submitted. That append reaches this filter
        // again with dend equal to length, so it is accepted.
        if (source.contains('\n')) {
            if (dend < length) {
                appendText("\n")
                return prevent
            }
        }
        return null
    }

    /**
     * With no listener, every key is consumed, which keeps the view read-only. Keys pressed with
     * the cursor inside the output are left to the default handling.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (onInputEnteredListener == null) {
            return true
        }
        val pos = cursor
        if (pos < inputStart) {
            return false
        }
        return when {
            // Up moves to an older history entry and down to a newer one.
            keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN -> {
                historyNext()
                showHistoryEntry()
                true
            }

            keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN -> {
                historyPrevious()
                showHistoryEntry()
                true
            }

            // Stops the cursor from moving left out of the input into the output.
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos == inputStart -> true
            else -> false
        }
    }

    val text: Editable
        get() {
            return editText.text
        }

    var cursor: Int
        get() {
            return Selection.getSelectionStart(text)
        }
        set(value) {
            Selection.setSelection(text, value)
        }

    val length: Int
        get() {
            return editText.length()
        }

    @get:JvmName("textSize_") @set:JvmName("textSize_")
    var textSize: Float
        get() = editText.textSize
        set(value) = setTextSize(value)

    fun setTextSize(size: Float) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
    }

    private fun appendText(text: CharSequence) {
        editText.append(text)
    }

    /**
     * The watcher is detached while appending so that output is never read back as entered input.
     * Afterwards inputStart moves to the end, which makes the new output read-only. The scroll is
     * posted so that it runs after the new text has been laid out.
     */
    fun appendOutput(text: CharSequence) {
        editText.removeTextChangedListener(this)
        writingOutput = true
        appendText(text)
        writingOutput = false
        inputStart = length
        cursor = this.length
        editText.addTextChangedListener(this)
        post {
            fullScroll(View.FOCUS_DOWN)
        }
    }

    open fun clearText() {
        editText.setText("")
        inputStart = 0
    }

    private fun trimOutput() {
        if (SpanRangeUtils.countLines(text) >= 300) {
            val end = SpanRangeUtils.lineStartOffset(100, text)
            text.delete(0, end)
        }
    }

    /**
     * On the first navigation step, saves the current input into pendingInput and then replaces
     * the input region with the selected entry. Submitting a line clears pendingInput again.
     */
    private fun showHistoryEntry() {
        if (!historyEnabled) {
            return
        }
        try {
            // set line text to saved input or historical items
            if (pendingInput == null)
                pendingInput = text.subSequence(inputStart, length)
            val line = if (historyIndex > -1) history[historyIndex] else pendingInput ?: ""
            text.replace(inputStart, length, line)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops at the oldest entry, so the index never goes past history.size - 1.
     */
    private fun historyNext() {
        if (historyIndex + 1 >= history.size)
            return
        historyIndex++
    }

    /**
     * Stops at -1, which stands for the saved pending input.
     */
    private fun historyPrevious() {
        if (historyIndex <= -1)
            return
        historyIndex--
    }


    interface OnInputEnteredListener {
        fun onInputEntered(input: CharSequence)
    }
}

private var EditText.isHorizontallyScrolling: Boolean
    get() = isHorizontallyScrollable
    set(value) = setHorizontallyScrolling(value)
