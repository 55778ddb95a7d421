/*
 * Drives a find bar over the editor's text. The previous and next buttons search for the typed
 * pattern and select each match in the editor. Matching is literal and case-insensitive unless the
 * regex box is checked. Only the offsets of the last match persist between clicks, and both
 * directions wrap around the text when no further match exists.
 */
package com.evretor.editor

import android.content.Context
import android.text.Selection
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.editor.java.R
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import unnamed.RegexUtils

/** A subview that contains regex find functions. */
class FindBar(context: Context, window: EditorWindow) : FrameLayout(context) {
  private val editorView: EditorView
  private val patternInput: android.widget.EditText
  private val regexCheckBox: CheckBox
  /**
   * Bounds of the last selected match; matchStart -1 means none yet. These offsets do not follow
   * edits to the text, so the next search clamps matchEnd to the text length.
   */
  private var matchStart = -1
  private var matchEnd = -1
  /**
   * Rebuilt on each read from the current input; returns null after showing a toast when the
   * pattern is empty or does not compile.
   */
  private val matcher: Matcher?
    get() {
      val pattern = patternInput.text.toString()
      if (pattern.length == 0) {
        Toast.makeText(context, "Enter a pattern first", Toast.LENGTH_LONG).show()
        return null
      }
      // Without the regex option the input is matched literally and case-insensitively.
      val adjustedPattern: String
      adjustedPattern = if (!regexCheckBox.isChecked) "(?i)" + Pattern.quote(pattern) else pattern
      try {
        return Pattern.compile(adjustedPattern).matcher(editorView.text)
      } catch (e: PatternSyntaxException) {
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
      }
      return null
    }

  init {
    editorView = window.editorView
    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.findbar, this)
    patternInput = findViewById<View>(R.id.pattern) as android.widget.EditText
    regexCheckBox = findViewById<View>(R.id.regex_option) as CheckBox
    val previousButton = findViewById<View>(R.id.previous_button) as ImageButton
    previousButton.setOnClickListener { findPrevious() }
    val nextButton = findViewById<View>(R.id.next_button) as ImageButton
    nextButton.setOnClickListener { findNext() }
    val closeButton = findViewById<View>(R.id.close_button) as ImageButton
    closeButton.setOnClickListener { window.unexpandWindowBar() }
  }

  private fun findPrevious() {
    editorView.requestFocus()
    val text = editorView.text
    val matcher = matcher ?: return
    // With no previous match, or one at offset 0, the search wraps and seeks before the last
    // character of the text.
    if (matchStart == -1 || matchStart == 0) {
      RegexUtils.seekMatcherBefore(text.length - 1, matcher)
      try {
        matchStart = matcher.start()
      } catch (e: IllegalStateException) {
        Toast.makeText(context, "No match found.", Toast.LENGTH_LONG).show()
        return
      }
    } else {
      RegexUtils.seekMatcherBefore(matchStart, matcher)
      try {
        matchStart = matcher.start()
      } catch (e: IllegalStateException) {
        // Nothing lies before the current match, so the state is reset and the recursive call
        // searches from the end.
        matchStart = -1
        return findPrevious()
      }
    }
    matchEnd = matcher.end()
    Selection.setSelection(text, matchStart, matchEnd)
  }

  private fun findNext() {
    editorView.requestFocus()
    val text = editorView.text
    val matcher = matcher ?: return
    if (matchStart == -1) {
      if (!matcher.find(0)) {
        Toast.makeText(context, "No match found.", Toast.LENGTH_LONG).show()
        return
      }
      matchStart = matcher.start()
    } else {
      // The text may have become shorter since the last match
      matchStart = if (matcher.find(minOf(matchEnd, text.length))) matcher.start() else -1
      if (matchStart == -1) {
        // Nothing lies after the current match, so the recursive call restarts the search at
        // offset 0.
        return findNext()
      }
    }
    matchEnd = matcher.end()
    Selection.setSelection(text, matchStart, matchEnd)
  }
}
