/*
 * Shows a terminal session's output, with its control sequences dropped, and sends it keys. Typed
 * text is kept as the input line (shown after the output, with a cursor) and sent with Enter, as a
 * terminal device would; Ctrl turns the next letter into its control character. The soft keyboard
 * can be turned off; colours and text size are set from the window.
 */
package com.evretor.terminal

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import unnamed.ColorScheme
import unnamed.TerminalSession

class TerminalView(context: Context, session: TerminalSession?, displayMetrics: DisplayMetrics?) : TextView(context) {

    private val session: TerminalSession = session!!

    private val screen = StringBuilder()
    private val line = StringBuilder()
    private var cursor = 0
    private val history = ArrayList<String>()
    private var historyIndex = -1
    private var escapeState = TEXT
    private var ctrl = false
    private var paused = false
    private var keyboardEnabled = true
    private var colorScheme = ColorScheme(Color.WHITE, Color.BLACK)

    init {
        typeface = Typeface.MONOSPACE
        val padding = (4 * displayMetrics!!.density).toInt()
        setPadding(padding, padding, padding, padding)
        movementMethod = ScrollingMovementMethod()
        isFocusable = true
        isFocusableInTouchMode = true
        setColorScheme(colorScheme)
        this.session.setOutputListener { text -> receive(text) }
    }

    private fun receive(text: String) {
        for (c in text) {
            when (escapeState) {
                ESCAPE -> escapeState = when (c) {
                    '[' -> CSI
                    ']' -> OSC
                    '(', ')', '#', '%' -> CHARSET
                    else -> TEXT
                }
                CSI -> if (c in '@'..'~') escapeState = TEXT
                OSC -> if (c == '\u0007') escapeState = TEXT else if (c == '\u001b') escapeState = OSC_ESCAPE
                OSC_ESCAPE, CHARSET -> escapeState = TEXT
                else -> when {
                    c == '\u001b' -> escapeState = ESCAPE
                    c == '\n' || c == '\t' || (c >= ' ' && c != '\u007f') -> screen.append(c)
                }
            }
        }
        if (screen.length > MAX_LENGTH) {
            screen.delete(0, screen.indexOf("\n", screen.length - MAX_LENGTH / 2) + 1)
        }
        if (!paused) update()
    }

    private fun update() {
        val text = SpannableStringBuilder(screen).append(line).append(' ')
        val at = screen.length + cursor
        text.setSpan(BackgroundColorSpan(colorScheme.foreground), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(colorScheme.background), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setText(text)
        post {
            val layout = layout
            if (layout != null) scrollTo(0, Math.max(0, layout.height + totalPaddingTop + totalPaddingBottom - height))
        }
    }

    private fun type(text: CharSequence) {
        for (c in text) {
            if (c == '\n') {
                enter()
            } else if (ctrl && c.isLetter()) {
                ctrl = false
                session.write((c.uppercaseChar().code and 0x1f).toChar().toString())
            } else {
                line.insert(cursor, c)
                cursor++
            }
        }
        update()
    }

    private fun enter() {
        val text = line.toString()
        if (text.isNotBlank()) history.add(0, text)
        historyIndex = -1
        screen.append(text).append('\n')
        line.setLength(0)
        cursor = 0
        session.write(text + "\r")
    }

    private fun showHistory(index: Int) {
        if (index < -1 || index >= history.size) return
        historyIndex = index
        line.setLength(0)
        if (index >= 0) line.append(history[index])
        cursor = line.length
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> enter()
            KeyEvent.KEYCODE_DEL -> if (cursor > 0) line.deleteCharAt(--cursor)
            KeyEvent.KEYCODE_FORWARD_DEL -> if (cursor < line.length) line.deleteCharAt(cursor)
            KeyEvent.KEYCODE_DPAD_LEFT -> if (cursor > 0) cursor--
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (cursor < line.length) cursor++
            KeyEvent.KEYCODE_DPAD_UP -> showHistory(historyIndex + 1)
            KeyEvent.KEYCODE_DPAD_DOWN -> showHistory(historyIndex - 1)
            KeyEvent.KEYCODE_TAB -> session.write("\t")
            else -> {
                val c = event.unicodeChar
                if (c == 0) return super.onKeyDown(keyCode, event)
                type(c.toChar().toString())
                return true
            }
        }
        update()
        return true
    }

    override fun onCheckIsTextEditor(): Boolean = keyboardEnabled

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (!keyboardEnabled) return null
        outAttrs.inputType = InputType.TYPE_NULL
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                type(text)
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                for (i in 0 until beforeLength) onKeyDown(KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                return true
            }
        }
    }

    override fun performClick(): Boolean {
        if (keyboardEnabled) {
            requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
        }
        return super.performClick()
    }

    fun setKeyboardEnabled(enabled: Boolean) {
        keyboardEnabled = enabled
        if (!enabled) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
    }

    fun toggleCtrl() {
        ctrl = !ctrl
    }

    fun setColorScheme(colorScheme: ColorScheme) {
        this.colorScheme = colorScheme
        setTextColor(colorScheme.foreground)
        setBackgroundColor(colorScheme.background)
        update()
    }

    fun setTextSize(size: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    /** Output is kept but not shown until onResume. */
    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        update()
    }

    companion object {
        private const val TEXT = 0
        private const val ESCAPE = 1
        private const val CSI = 2
        private const val OSC = 3
        private const val OSC_ESCAPE = 4
        private const val CHARSET = 5
        private const val MAX_LENGTH = 200000
    }
}
