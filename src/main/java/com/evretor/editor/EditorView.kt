/*
 * Hosts a text editor inflated from a layout and ties it to a line-number view, a highlighter, an
 * undo manager and an overlay layer, loading and saving its text through a Uri. This view is its
 * own TextWatcher. Before a change it pins the removed text as a marker span, and during the
 * change it tags the inserted range. After the change it collects both kinds of marker, removes
 * them and reports them to the line numbers and the registered listeners, then updates the
 * highlighter. Highlight rules are kept in highlights and delimitedHighlights, the latter bound to
 * a delimiter pair. Selections passed to select also mark the bracket matching the one beside the
 * cursor, and key events go first to onKey and then to added key listeners.
 */
package com.evretor.editor

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
import android.widget.AbsoluteLayout
import android.widget.FrameLayout
import android.widget.Toast

import com.evretor.app.core.AppContext
import com.evretor.editor.java.R

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArraySet
import java.util.regex.Pattern

import kotlin.math.max
import kotlin.math.min

import unnamed.DimensionUtils
import unnamed.Encodings
import unnamed.FileUtils
import unnamed.Highlight
import unnamed.Highlighter
import unnamed.Offsetter
import unnamed.OffsetterFactory
import unnamed.RegexPair
import unnamed.runOnUiThread

class EditorView(appContext: AppContext) : FrameLayout(appContext.context), TextWatcher, OnKeyListener, Closeable {

    /**
     * Told of each insertion after the edit: position is the offset where the inserted text now
     * starts, and text is a SpannedString holding it. Skipped while freezeTextListeners is true.
     */
    interface OnTextAddedListener {
        fun onTextAdded(editable: Editable, position: Int, text: Spanned)
    }

    /**
     * Told of each removal after the edit: position is where the removed text used to begin, and
     * text holds the characters captured before the change. Skipped while freezeTextListeners is
     * true.
     */
    interface OnTextRemovedListener {
        fun onTextRemoved(editable: Editable, position: Int, text: Spanned)
    }

    /**
     * Called once per edit from afterTextChanged, before the added and removed listeners and
     * regardless of freezeTextListeners.
     */
    interface OnTextChangedListener {
        fun onTextChanged(editable: Editable)
    }

    /**
     * Receives the range passed to select or dispatchSelectionChanged, after bracket matching has
     * run for it.
     */
    interface OnSelectionChangedListener {
        fun onSelectionChanged(start: Int, end: Int)
    }

    companion object {
        private val TAG = EditorView::class.java.simpleName
    }

    /**
     * The JvmName keeps the generated setter from clashing on the JVM with the explicit setUri
     * below, which has the same signature.
     */
    @set:JvmName("uri_")
    var uri: Uri? = null

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    /**
     * Get the file belonging to current EditorView or null if the current contents aren't backed by a file.
     * @return The file this EditorView represents or null.
     */
    var file: File?
        get() = if (uri?.scheme == "file") File(uri!!.path!!) else null
        set(file) {
            // Stores the file as a file-scheme Uri built from its absolute path, so the getter and
            // save treat it as a file again.
            uri = Uri.Builder().scheme("file").path(file!!.absolutePath).build()

        }

    /**
     * Plain highlight rules; addHighlight keeps at most one entry per equal Highlight.
     */
    internal var highlights: MutableSet<Highlight> = HashSet()

    /**
     * Rules bound to a delimiter pair, keyed by Highlight, so registering an equal rule replaces
     * the earlier one along with its delimiter.
     */
    internal var delimitedHighlights: MutableMap<Highlight, RegexPair> = HashMap()

    /**
     * Single overlay view reused by highlightLine; null until the first call.
     */
    private var highlightView: View? = null
    /**
     * The listener sets are copy-on-write, so a listener can add or remove listeners while being
     * notified without disturbing the running loop.
     */
    private val textChangedListeners = CopyOnWriteArraySet<OnTextChangedListener>()
    private val textAddedListeners = CopyOnWriteArraySet<OnTextAddedListener>()
    private val textRemovedListeners = CopyOnWriteArraySet<OnTextRemovedListener>()
    private val selectionChangedListeners = CopyOnWriteArraySet<OnSelectionChangedListener>()
    private val keyListeners = CopyOnWriteArraySet<OnKeyListener>()
    val editor: EditText
    val lineNumbers: LineNumbers
    val absoluteLayout: AbsoluteLayout
    val highlighter: Highlighter
    /**
     * Silences only the added and removed listeners in afterTextChanged; text-changed listeners,
     * line numbers and the highlighter still see every edit.
     */
    @set:JvmName("freezeTextListeners_")
    var freezeTextListeners = false

    fun setFreezeTextListeners(freeze: Boolean) {
        freezeTextListeners = freeze
    }

    /**
     * Marker span laid over freshly inserted text; afterTextChanged reads its start as the
     * insertion offset and then removes it.
     */
    private data class TextAdded(val addedText: Spanned)

    /**
     * Zero-length marker left where text was removed; it carries the removed characters because
     * they are gone from the text by the time afterTextChanged runs.
     */
    private data class TextRemoved(val removedText: Spanned)

    val text: Editable
        get() = editor.text!!

    val layout: Layout?
        get() = editor.layout

    val firstVisibleLine: Int
        get() = if (!DimensionUtils.isOnMainThread()) // The layout is only read on the main thread
            /**
             * Off the main thread, the getter re-enters itself through
             * DimensionUtils.callOnMainThread and converts the result with toInt. On the main
             * thread it reads the line containing scrollY, or gives -1 while there is no layout.
             */
            DimensionUtils.callOnMainThread(this) { firstVisibleLine }.toInt() else layout?.getLineForVertical(editor.scrollY) ?: -1

    /**
     * Gives -1 when the layout is missing; when a layout exists, firstVisibleLine is a real line,
     * so getLineStart can be called on it.
     */
    val firstVisibleLineStart: Int
        get() = layout?.getLineStart(firstVisibleLine) ?: -1

    val firstVisibleLineEnd: Int
        get() = layout?.getLineEnd(firstVisibleLine) ?: -1

    val lastVisibleLine: Int
        get() = if (!DimensionUtils.isOnMainThread()) // The layout is only read on the main thread
            /**
             * Uses the line at the bottom edge, scrollY plus the editor height; e.g. scrollY 200
             * and height 800 look up the line at y 1000, which may be only partly visible.
             */
            DimensionUtils.callOnMainThread(this) { lastVisibleLine }.toInt() else layout?.getLineForVertical(editor.scrollY + editor.height) ?: -1

    val lastVisibleLineStart: Int
        get() = layout?.getLineStart(lastVisibleLine) ?: -1

    val lastVisibleLineEnd: Int
        get() = layout?.getLineEnd(lastVisibleLine) ?: -1

    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates into this view, so the editor, line numbers and absolute layout below are its
        // children and can be found by id.
        inflater.inflate(R.layout.editorview, this)

        editor = findViewById<View>(R.id.editor) as EditText
        editor.setEditorView(this)
        // Calls the EditText's own setter, not the override below that throws, so key events from
        // the editor reach onKey.
        editor.setOnKeyListener(this)
        editor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // The marker-span scheme in beforeTextChanged, onTextChanged and afterTextChanged only
        // runs because this view is registered as the editor's watcher here.
        addTextWatcher(this)
        // Horizontal scrolling keeps long lines from wrapping.
        editor.setHorizontallyScrolling(true)

        lineNumbers = findViewById<View>(R.id.line_numbers) as LineNumbers
        lineNumbers.setEditorView(this)

        absoluteLayout = findViewById<View>(R.id.absolute_layout) as AbsoluteLayout

        highlighter = Highlighter(this)

        // Goes through setTypeface so the line numbers get the same typeface as the editor.
        setTypeface(Typeface.SANS_SERIF)
    }

    var undoManager: UndoManager = UndoManager(this)
        set(value) {
            // The outgoing manager is invalidated before the swap, and the new one is bound to
            // this view so that its later calls act on this editor.
            field.invalidate()
            field = value
            value.editorView = this

        }

    /**
     * Reads the whole stream into memory and decodes it with ByteArrayOutputStream.toString, which
     * uses the platform default charset. The Uri is stored first, even if the read then fails.
     */
    fun open(uri: Uri) {
        this.uri = uri
        try {
            val `is` = context.contentResolver.openInputStream(uri)!!
            val baos = ByteArrayOutputStream()
            FileUtils.copyStream(`is`, baos)
            `is`.close()
            editor.setText(baos.toString())
            // The cursor reset goes through AppContext.runOnUiThread, and the undo history is
            // cleared so that undo can't reach back into the previous text.
            AppContext.runOnUiThread { Selection.setSelection(editor.text, 0) }
            highlighter.update()
            undoManager.clear()
        } catch (e: Exception) {
            e.printStackTrace()
            // The text of an earlier location must not stay under this one
            editor.setText("")
            undoManager.clear()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            editor.setText("")
            undoManager.clear()
            Toast.makeText(context, "Can't open file as text", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Only the highlighter is released here; open and save close their own streams.
     */
    override fun close() {
        highlighter.release()
    }

    /**
     * Encodes the whole text with Encodings.DEFAULT_CHARSET and writes it to the current Uri,
     * returning true only when the copy finishes. A null Uri, a null output stream or any write
     * error is caught and printed, and gives false.
     */
    fun save(): Boolean {
        val bytes = text.toString().toByteArray(Encodings.DEFAULT_CHARSET)

        val `is` = ByteArrayInputStream(bytes)
        var os: OutputStream? = null

        try {
            if (uri!!.scheme == "file") {
                val file = file
                // Missing parent directories are created before the file is opened for writing.
                file!!.parentFile.mkdirs()
                os = FileOutputStream(file)
            } else {
                os = context.contentResolver.openOutputStream(uri!!)
            }
            FileUtils.copyStream(`is`, os!!)
            // The finally block still closes both streams before this value is returned; errors
            // from closing are ignored.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                `is`.close()
                os?.close()
            } catch (e: Exception) {
            }

        }
        return false
    }

    /**
     * Replaces the whole content within the current Editable. This view's watcher therefore
     * reports it as a removal of the old text and an insertion of the new, and the cursor is then
     * reset to the start.
     */
    fun setText(text: CharSequence) {
        val editable = editor.text!!
        editable.replace(0, editable.length, text)
        AppContext.runOnUiThread { Selection.setSelection(editor.text, 0) }
    }

    fun setTypeface(typeface: Typeface) {
        editor.typeface = typeface
        lineNumbers.setTypeface(typeface)
    }

    fun setTextSize(size: Float) {
        // Size is in density-independent pixels; the line numbers receive the same value.
        editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
        lineNumbers.setTextSize(size)
    }

    fun setSelection(index: Int) {
        Selection.setSelection(text, index)
    }

    fun goToOffset(offset: Int) {
        setSelection(offset)
        editor.bringPointIntoView(offset)
    }

    fun openFile(uri: Uri) = open(uri)

    fun saveFile() = save()

    /**
     * Holds the last size set through this property, starting at 0; it isn't read back from the
     * editor.
     */
    var textSize: Int = 0
        set(size) {
            field = size
            setTextSize(size.toFloat())
        }

    fun enableHighlighting() = highlighter.enable()

    fun disableHighlighting() = highlighter.disable()

    fun insertChar(c: Char) = insertCodePoint(c.code)

    fun addTextWatcher(watcher: TextWatcher) {
        editor.addTextChangedListener(watcher)
    }

    fun removeTextWatcher(watcher: TextWatcher) {
        editor.removeTextChangedListener(watcher)
    }

    fun addOnTextChangedListener(listener: OnTextChangedListener) {
        textChangedListeners.add(listener)
    }

    fun removeOnTextChangedListener(listener: OnTextChangedListener) {
        textChangedListeners.remove(listener)
    }

    fun setSpan(what: Any, start: Int, end: Int, flags: Int) {
        text.setSpan(what, start, end, flags)
    }

    fun setSpan(what: Any, start: Int, end: Int) {
        text.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun insertCodePoint(codePoint: Int) {
        // Character.toChars yields two chars for a code point above U+FFFF, e.g. 0x1F600 becomes a
        // surrogate pair, so the text grows by two. The text goes in at the selection start, and
        // any selected text stays.
        val offset = Selection.getSelectionStart(text)
        text.insert(offset, String(Character.toChars(codePoint)))
    }

    fun insertText(text: String) {
        val offset = Selection.getSelectionStart(this.text)
        this.text.insert(offset, text)
    }

    fun moveCursorRight() {
        Selection.moveRight(text, layout)
    }

    fun moveCursorLeft() {
        Selection.moveLeft(text, layout)
    }

    fun undo() {
        undoManager.undo()
    }

    fun redo() {
        undoManager.redo()
    }

    fun addHighlight(pattern: Offsetter, color: Int, bold: Boolean = false, italic: Boolean = false, underline: Boolean = false, group: Int = 0) {
        val highlight = Highlight(pattern, group, color, bold, italic, underline)
        // HashSet.add keeps an existing equal element, so the old one is removed first to store
        // the new instance.
        if (highlights.contains(highlight)) highlights.remove(highlight)
        highlights.add(highlight)
    }

    fun addHighlight(regex: Regex, color: Int, bold: Boolean = false, italic: Boolean = false, underline: Boolean = false, group: Int = 0) {
        // Every plain overload ends here: a String becomes a Pattern, a Pattern becomes a Regex,
        // and a Regex becomes an Offsetter from OffsetterFactory.
        addHighlight(OffsetterFactory.fromRegex(regex), color, bold, italic, underline, group)
    }

    fun addHighlight(pattern: Pattern, color: Int, bold: Boolean, italic: Boolean, underline: Boolean, group: Int) {
        addHighlight(pattern.toRegex(), color, bold, italic, underline, group)
    }

    fun addHighlight(regex: String, color: Int, bold: Boolean = false, italic: Boolean = false, underline: Boolean = false, group: Int = 0) {
        addHighlight(regex.toPattern(), color, bold, italic, underline, group)
    }

    fun addDelimitedHighlight(pattern: Offsetter, delimiter: RegexPair, color: Int, bold: Boolean = false, italic: Boolean = false, underline: Boolean = false, group: Int = 0) {
        val highlight = Highlight(pattern, group, color, bold, italic, underline)
        // The old key is removed first because putting an equal key would keep the old key object
        // and only swap the delimiter.
        if (delimitedHighlights.containsKey(highlight)) delimitedHighlights.remove(highlight)
        delimitedHighlights[highlight] = delimiter
    }

    fun addDelimitedHighlight(regex: Regex, delimiter: RegexPair, color: Int, bold: Boolean = false, italic: Boolean = false, underline: Boolean = false, group: Int = 0) {
        addDelimitedHighlight(OffsetterFactory.fromRegex(regex), delimiter, color, bold, italic, underline, group)
    }

    // The highlight registrations under the names the windows call
    fun highlight(pattern: Offsetter, color: Int, bold: Boolean = false, italic: Boolean = false, multiLine: Boolean = false, group: Int = 0) =
        addHighlight(pattern, color, bold, italic, multiLine, group)

    fun highlight(regex: Regex, color: Int, bold: Boolean = false, italic: Boolean = false, multiLine: Boolean = false, group: Int = 0) =
        addHighlight(regex, color, bold, italic, multiLine, group)

    fun highlight(regex: String, color: Int, bold: Boolean = false, italic: Boolean = false, multiLine: Boolean = false, group: Int = 0) =
        addHighlight(regex, color, bold, italic, multiLine, group)

    fun highlightPattern(pattern: Offsetter, color: Int, bold: Boolean = false, italic: Boolean = false, multiLine: Boolean = false, group: Int = 0) =
        addHighlight(pattern, color, bold, italic, multiLine, group)

    fun highlightInRange(pattern: Offsetter, range: RegexPair, color: Int, bold: Boolean = false, italic: Boolean = false, multiLine: Boolean = false, group: Int = 0) =
        addDelimitedHighlight(pattern, range, color, bold, italic, multiLine, group)

    fun highlightInRange(regex: Regex, range: RegexPair, color: Int, bold: Boolean = false, italic: Boolean = false, multiLine: Boolean = false, group: Int = 0) =
        addDelimitedHighlight(regex, range, color, bold, italic, multiLine, group)

    fun startHighlighting() {
        highlighter.start()
    }

    fun stopHighlighting() {
        highlighter.stop()
    }

    /**
     * Places the one reused overlay view over the given line in absoluteLayout, as wide as this
     * view and as tall as the line, and returns it for the caller to style. The layout must exist,
     * or the !! throws.
     */
    fun highlightLine(line: Int): View {
        val layout = layout!!
        val lineLeft = layout.getLineLeft(line).toInt()
        val lineTop = layout.getLineTop(line)
        val lineBottom = layout.getLineBottom(line)
        val width = width
        val height = lineBottom - lineTop

        // Move the y-coordinate to the center of the string's line
        var y = lineTop + height / 2
        // Converts from layout to on-screen coordinates; e.g. lineTop 100 and lineBottom 140 give
        // height 40 and y 120, and with scrollY 50 the view is placed at y 70.
        y -= editor.scrollY

        if (highlightView == null) {
            highlightView = View(context)
        } else {
            // The view is detached before being added again with new params, since a view can have
            // only one parent.
            absoluteLayout.removeView(highlightView)
        }

        absoluteLayout.addView(highlightView, AbsoluteLayout.LayoutParams(width, height, lineLeft, y))

        return highlightView!!
    }

    fun addOnTextAddedListener(listener: OnTextAddedListener) {
        textAddedListeners.add(listener)
    }

    fun removeOnTextAddedListener(listener: OnTextAddedListener) {
        textAddedListeners.remove(listener)
    }

    fun addOnTextRemovedListener(listener: OnTextRemovedListener) {
        textRemovedListeners.add(listener)
    }

    fun removeOnTextRemovedListener(listener: OnTextRemovedListener) {
        textRemovedListeners.remove(listener)
    }

    fun addOnSelectionChangedListener(listener: OnSelectionChangedListener) {
        selectionChangedListeners.add(listener)
    }

    fun addOnKeyListener(listener: OnKeyListener) {
        keyListeners.add(listener)
    }

    /**
     * Extra key handlers must go through addOnKeyListener; this setter always throws.
     */
    override fun setOnKeyListener(l: OnKeyListener) {
        throw UnsupportedOperationException()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Runs before the characters go. The zero-length SPAN_MARK_POINT marker at start survives
        // the removal and still marks where the text was; e.g. deleting 3 chars at offset 10
        // leaves a marker at 10 holding those 3 chars.
        if (count > 0) {
            val removedText = s.subSequence(start, start + count) as Spanned
            (s as Spannable).setSpan(TextRemoved(removedText), start, start, Spanned.SPAN_MARK_POINT)
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // If exactly one TextAdded marker already lies in the changed range, this change is
        // already tagged and no second marker is added.
        if (s.length > 0 && text.getSpans(start, start + count, TextAdded::class.java).size == 1) {
            return
        }
        // Nothing was inserted
        if (count <= 0) return
        val addedText = s.subSequence(start, start + count)
        // Copies the inserted text into a SpannedString and lays the marker over exactly the new
        // range; with EXCLUSIVE_EXCLUSIVE, text typed at either edge later is not drawn into it.
        setSpan(TextAdded(SpannedString(addedText)), start, start + count)
    }

    override fun afterTextChanged(e: Editable) {
        // Text-changed listeners run first for every edit, even while listeners are frozen.
        for (t in textChangedListeners) {
            t.onTextChanged(e)
        }
        // Markers are removed as they are reported, so each edit is announced once; a marker whose
        // start is -1 is no longer attached and is skipped.
        var spans = e.getSpans(0, e.length, TextAdded::class.java)
        for (span in spans) {
            val position = e.getSpanStart(span)
            if (position == -1) continue
            e.removeSpan(span)
            lineNumbers.onTextInserted(e, position, span.addedText)
            // Each added listener runs in its own try, so an exception in one is printed and the
            // rest are still called.
            if (!freezeTextListeners) for (t in textAddedListeners) try {
                t.onTextAdded(e, position, span.addedText)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

        }
        // Removed-text markers are reported after the added ones, so for a replacement the
        // listeners see the insertion before the removal.
        val removedSpans = e.getSpans(0, e.length, TextRemoved::class.java)
        for (span in removedSpans) {
            val position = e.getSpanStart(span)
            e.removeSpan(span)
            lineNumbers.onTextRemoved(e, position, span.removedText)
            if (!freezeTextListeners) for (t in textRemovedListeners) try {
                t.onTextRemoved(e, position, span.removedText)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

        }
        // The highlighter is updated once per edit, after every listener has run.
        highlighter.update()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        post(Runnable {
            // Re-highlight once the new size has been applied
            highlighter.update()
        })
    }

    fun select(start: Int, end: Int) = dispatchSelectionChanged(start, end)

    /**
     * Tries the character before the cursor first and falls back to the one at it. E.g. with the
     * cursor at 5, the char at 4 is checked, and the char at 5 only if that one is not a bracket
     * or start is 0. Selection listeners are notified afterwards.
     */
    fun dispatchSelectionChanged(start: Int, end: Int) {
        if (!highlightBracket(start - 1)) {
            highlightBracket(start)
        }
        for (selectionListener in selectionChangedListeners) {
            selectionListener.onSelectionChanged(start, end)
        }
    }

    override fun onKey(view: View, k: Int, event: KeyEvent): Boolean {
        // Volume keys move the cursor on DOWN and repeat events and consume them; their UP events
        // go on to the listeners.
        if (event.action != KeyEvent.ACTION_UP) {
            when (k) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    Selection.moveRight(text, layout)
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    Selection.moveLeft(text, layout)
                    return true
                }
            }
        }
        // Listeners are asked in turn, and the first one to return true ends the search.
        for (listener in keyListeners) {
            if (listener.onKey(view, k, event)) {
                return true
            }
        }
        return false
    }

    /**
     * One span is reused for each side, so removing them clears the previous bracket pair before a
     * new one is marked.
     */
    private val openBracketSpan = ForegroundColorSpan(Color.BLUE)
    private val closeBracketSpan = ForegroundColorSpan(Color.BLUE)

    /**
     * Returns false when pos is out of range or the char there is not a bracket, and true for any
     * bracket, even one with no match.
     */
    private fun highlightBracket(pos: Int): Boolean {
        val editable = text
        if (pos >= 0 && pos < editable.length) {
            // Cleared for any in-range pos, so moving onto a non-bracket still removes the old
            // marks.
            editable.removeSpan(openBracketSpan)
            editable.removeSpan(closeBracketSpan)
            val c = editable[pos]
            var openBracket: Char = 0.toChar()
            var closeBracket: Char = 0.toChar()
            when (c) {
                '}' -> {
                    openBracket = '{'
                }
                '{' -> {
                    closeBracket = '}'
                }
                '(' -> {
                    closeBracket = ')'
                }
                ')' -> {
                    openBracket = '('
                }
                '[' -> {
                    closeBracket = ']'
                }
                ']' -> {
                    openBracket = '['
                }
                '<' -> {
                    closeBracket = '>'
                }
                '>' -> {
                    openBracket = '<'
                }
            }
            if (openBracket == 0.toChar() && closeBracket == 0.toChar()) {
                return false
            }
            // A zero openBracket means c opens a pair, so the search goes right; c then fills in
            // its own side so both bracket chars are known.
            val rightwards = if (openBracket == 0.toChar()) {
                openBracket = c
                true
            } else {
                closeBracket = c
                false
            }
            var matching = -1
            var bracketLevel = 0
            // Tracks nesting depth from pos, and reaching -1 means the partner is found. E.g. in
            // {a{b}c} with pos 0, the { at 2 gives 1, the } at 4 gives 0 and the } at 6 gives -1,
            // so 6 matches.
            if (rightwards) {
                for (i in pos + 1 until editable.length) {
                    if (editable[i] == openBracket) {
                        bracketLevel += 1
                    } else if (editable[i] == closeBracket) {
                        bracketLevel -= 1
                    }
                    if (bracketLevel == -1) {
                        matching = i
                        break
                    }
                }
            } else {
                // Leftwards the roles flip: closers deepen and openers close. In the same text
                // from pos 6, the } at 4 gives 1, the { at 2 gives 0 and the { at 0 gives -1.
                for (i in pos - 1 downTo 0) {
                    if (editable[i] == openBracket) {
                        bracketLevel -= 1
                    } else if (editable[i] == closeBracket) {
                        bracketLevel += 1
                    }
                    if (bracketLevel == -1) {
                        matching = i
                        break
                    }
                }
            }
            // An unmatched bracket still reports true, so dispatchSelectionChanged does not try
            // the next position.
            if (matching == -1) {
                return true
            }
            // Both spans are set in text order, whichever side the cursor was on.
            val open = min(pos, matching)
            val close = max(pos, matching)
            editable.setSpan(openBracketSpan, open, open + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            editable.setSpan(closeBracketSpan, close, close + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return true
        }
        return false
    }
}
