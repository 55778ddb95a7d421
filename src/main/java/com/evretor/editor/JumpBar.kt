package com.evretor.editor

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.editor.java.R
import unnamed.SpanRangeUtils

/** A subview that moves the cursor to the start of a line given by its number. */
class JumpBar(context: Context, window: EditorWindow) : FrameLayout(context) {
  private val editorView: EditorView = window.editorView
  private val lineInput: android.widget.EditText

  init {
    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.jumpbar, this)
    lineInput = findViewById<View>(R.id.line_number) as android.widget.EditText
    val jumpButton = findViewById<View>(R.id.jump_button) as ImageButton
    jumpButton.setOnClickListener { jump() }
    val closeButton = findViewById<View>(R.id.close_button) as ImageButton
    closeButton.setOnClickListener { window.unexpandWindowBar() }
  }

  private fun jump() {
    val line = lineInput.text.toString().toIntOrNull()
    // Lines are numbered from 1, as in the line numbers beside the text
    val offset = if (line == null || line < 1) -1 else SpanRangeUtils.lineStartOffset(line - 1, editorView.text)
    if (offset == -1) {
      Toast.makeText(context, "No such line", Toast.LENGTH_LONG).show()
      return
    }
    editorView.requestFocus()
    editorView.goToOffset(offset)
  }
}
