/*
 * A bar for editing the tag filter of a LogcatWindow. It inflates the entertagbar layout into
 * itself and pre-fills the field with the window's current tag. Done writes the text to
 * window.tag, which restarts logcat, and collapses the bar. Cancel collapses the bar and discards
 * the edits.
 */
package com.evretor.logcat

import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import com.evretor.editor.java.R

class EnterTagBar 

	:	FrameLayout 
	
	{
	constructor(context: Context, window: LogcatWindow) : super(context) {
		layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
		val inflater: LayoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		inflater.inflate(R.layout.entertagbar, this)
		val editText: EditText = findViewById(R.id.tag)
		editText.setText(window.tag)
		findViewById<ImageButton>(R.id.done_button).setOnClickListener(object : OnClickListener {
			override fun onClick(v: View) {
				// An empty text clears the filter, and the window then shows every tag.
				val t = editText.getText().toString()
				window.tag = t
				window.unexpandWindowBar()
				}
			})
		findViewById<ImageButton>(R.id.cancel_button).setOnClickListener(object : OnClickListener {
			override fun onClick(v: View) {
				window.unexpandWindowBar()
				val currentTag = window.tag
				editText.setText(currentTag)
				// Puts the cursor back at the end of the restored tag.
				Selection.setSelection(editText.getText() as Spannable, currentTag.length)
				}
			})
		}

	}
