/*
 * Keeps a column of line numbers and a symbol column in step with the editor's text.
 * onTextInserted and onTextRemoved take each changed span and count its newlines. For each newline
 * they append or drop a number label and shift the symbols down or up from the affected line.
 * Scroll calls fan out to both columns and to the editor's vertical position, and a long press on
 * a number is turned into a line index for the registered listener. setEditorView has to run
 * before any scroll, because the editor reference is lateinit.
 */
package com.evretor.editor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.evretor.editor.java.R
import unnamed.LineStarts
import unnamed.RegexUtils
import unnamed.SpanRangeUtils

/** A subview that displays the number of each line and symbols. */
class LineNumbers(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
  val lineView: LineView

  val symbolView: SymbolView

  /**
   * Number of newlines counted so far; the last label shown is lineCount + 1, starting from the
   * single 1 set in init.
   */
  private var lineCount: Int = 0

  private lateinit var editorView: EditorView

  /**
   * JvmName renames the generated setter so it does not clash on the JVM with the explicit
   * setOnLineLongClickListener method below.
   */
  @set:JvmName("onLineLongClickListener_")
  var onLineLongClickListener: OnLineLongClickListener? = null

  fun setOnLineLongClickListener(listener: OnLineLongClickListener?) {
    onLineLongClickListener = listener
  }

  /**
   * Stored on the symbol view itself; this property only forwards to it, and its setter is renamed
   * for the same reason as the one above.
   */
  @set:JvmName("onSymbolClickListener_")
  var onSymbolClickListener: SymbolView.OnSymbolClickListener?
    get() = symbolView.listener
    set(listener) {
      symbolView.listener = listener
    }

  fun setOnSymbolClickListener(listener: SymbolView.OnSymbolClickListener?) {
    onSymbolClickListener = listener
  }

  init {

    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.line_numbers, this)

    lineView = findViewById<View>(R.id.lines) as LineView
    // The EDITABLE buffer type makes lineView.text an Editable, which is what the insert and
    // remove handlers cast it to.
    lineView.setText("1", TextView.BufferType.EDITABLE)
    lineView.movementMethod = LinkMovementMethod.getInstance()
    lineView.setOnTouchListener(GestureTouchListener())

    symbolView = findViewById<View>(R.id.symbols) as SymbolView
  }

  fun getLines(): Int {
    return lineCount
  }

  fun setLines(lines: Int) {
    this.lineCount = lines
  }

  fun setEditorView(editorView: EditorView) {
    this.editorView = editorView
  }

  fun setTextSize(size: Float) {
    lineView.textSize = size
    // Symbols are regrouped whenever the line metrics change.
    symbolView.regroupSymbols()
  }

  fun setTypeface(typeface: Typeface) {
    lineView.typeface = typeface
    symbolView.regroupSymbols()
  }

  /**
   * Applies the same y to both columns and to the editor, keeping the editor's own horizontal
   * offset. LineView calls this from onScrollChanged, and View.scrollTo reports a change only when
   * the position differs, so the repeated call stops there.
   */
  override fun scrollTo(x: Int, y: Int) {
    symbolView.scrollTo(x, y)
    lineView.scrollTo(x, y)
    val editor = editorView.editor
    editor.scrollTo(editor.scrollX, y)
  }

  override fun scrollBy(x: Int, y: Int) {
    symbolView.scrollBy(x, y)
    lineView.scrollBy(x, y)
    val editor = editorView.editor
    editor.scrollBy(editor.scrollX, y)
  }

  fun onTextInserted(text: Editable, start: Int, spannedInserted: Spanned) {
    val charsInserted = spannedInserted.length
    val lineText = lineView.text as Editable
    val matcher = SpanRangeUtils.newlinePattern().matcher(spannedInserted)
    // Start of the line holding the character before the insertion, or 0 when the insertion is at
    // the very beginning.
    val lineStart = if (start == 0) 0 else LineStarts.startOfLineAt(start - 1, text)
    if (matcher.find()) {
      lineCount += 1
      // Example: with lineCount 4 the labels end at 5; one new line makes lineCount 5 and appends
      // 6.
      lineText.append("\n" + (lineCount + 1))
      // If there is a newline, check if there is an indentation and shift
      // the symbols over.
      matcher.region(matcher.end(), spannedInserted.length)
      val pastInsert = start + charsInserted
      // The rest of the line after the inserted text runs to the next newline, or to the end of
      // the text when the insertion reaches it.
      val endOfLine = if (pastInsert < text.length) RegexUtils.indexOfChar('\n', start + charsInserted, text) else -1
      val lineBeyondAddition = text.subSequence(pastInsert, if (endOfLine == -1) text.length else endOfLine).toString()
      val indentation = Regex("(\t| )*")
      // If that rest is empty or holds only tabs and spaces, the shift starts at lineStart + 1
      // instead of lineStart. Pressing Enter at the end of a line, for example, leaves an empty
      // rest.
      if (indentation.matches(lineBeyondAddition)) {
        symbolView.shiftDown(lineStart + 1)
      } else {
        symbolView.shiftDown(lineStart)
      }
    }
    while (matcher.find()) {
      lineCount += 1
      lineText.append("\n" + (lineCount + 1))
      symbolView.shiftDown(lineStart)
    }
  }

  fun onTextRemoved(text: Editable, start: Int, spannedRemoved: Spanned) {
    val lineText = lineView.text as Editable
    val matcher = SpanRangeUtils.newlinePattern().matcher(spannedRemoved)
    while (matcher.find()) {
      // Searches back from just before the last character for the newline ahead of the last label.
      // Example: 1\n2\n3 gives index 3, and deleting from there leaves 1\n2.
      val endOfPrevLine = RegexUtils.lastIndexOfChar('\n', lineText.length - 2, lineText)
      // When no newline is left, only the first label remains, and it is never removed.
      if (endOfPrevLine == -1) {
        return
      }
      lineText.delete(endOfPrevLine, lineText.length)
      lineCount -= 1
      // Symbols shift up from the start of the line that held the removed newline.
      val lineStart = LineStarts.startOfLineAt(start + matcher.start(), text)
      symbolView.shiftUp(lineStart)
    }
  }

  inner class GestureTouchListener : GestureDetector.SimpleOnGestureListener(), View.OnTouchListener {
    private val gestureDetector: GestureDetector

    init {
      gestureDetector = GestureDetector(context, this)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
      return gestureDetector.onTouchEvent(event)
    }

    override fun onLongPress(event: MotionEvent) {
      if (onLineLongClickListener == null) {
        return
      }
      val y = event.y.toInt()
      // Adds the scroll offset to turn the touch position into a content position; for example, a
      // touch at y 30 with scrollY 200 looks up the line at 230.
      val offset = y + lineView.scrollY
      val line = lineView.layout.getLineForVertical(offset)
      // The listener receives the layout's zero-based line index.
      onLineLongClickListener!!.onLineLongClick(line)
    }
  }

  interface OnLineLongClickListener {
    fun onLineLongClick(pos: Int)
  }
}
