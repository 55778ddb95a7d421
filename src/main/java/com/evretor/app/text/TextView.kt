/*
 * A FrameLayout that creates a TextEditor and adds it as a child view.
 */
package com.evretor.app.text

import android.content.Context
import android.widget.FrameLayout
import unnamed.TextEditor

class TextView(
  context: Context) : FrameLayout(context)
{
	private val editor: TextEditor

	init
	{
		editor = TextEditor(context)
		addView(editor)
	}
}
