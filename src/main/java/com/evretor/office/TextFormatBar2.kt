/*
 * Builds the second row of the text toolbar from a layout, with bulleted-list, numbered-list and
 * line-spacing buttons. Clicks on the list buttons toggle modes on the shared TextFormatter, which
 * sends state changes back through the two mode listeners. Those listeners set the buttons'
 * selected state, so the buttons show whatever the formatter holds. Long clicks show a toast
 * naming each button.
 */
package com.evretor.office

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.evretor.editor.java.R
import unnamed.OfficeContext
import unnamed.ToastUtils

class TextFormatBar2(
		context: Context,
		officeContext: OfficeContext)
	: FrameLayout(context),
		TextFormatter.OnBulletedListModeChangedListener,
		TextFormatter.OnNumberedListModeChangedListener {

	val formatter: TextFormatter = officeContext.formatter
	private val bulletedListButton: ImageButton
	private val numberedListButton: ImageButton
	private val lineSpacingButton: ImageButton

	init {

		// Inflation must come before the findViewById calls below, or they would find no buttons.
		inflate(context, R.layout.textformatbar2, this)

		// Registering only adds this view to the formatter's listener sets and fires no callback.
		// That is why the buttons can still be unassigned here, and why their selected state
		// follows the formatter only after its next change.
		formatter.addOnBulletedListModeChangedListener(this)
		formatter.addOnNumberedListModeChangedListener(this)

		bulletedListButton = findViewById<ImageButton>(R.id.bulleted_list_button).apply {
			setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View) {
					formatter.toggleBulleted()
				}
			})
			setOnLongClickListener(object : View.OnLongClickListener {
				override fun onLongClick(view: View): Boolean {
					ToastUtils.showToast(context, "Bulleted List")
					return true
				}
			})
		}

		numberedListButton = findViewById<ImageButton>(R.id.numbered_list_button).apply {
			setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View) {
					formatter.toggleNumbered()
				}
			})
			setOnLongClickListener(object : View.OnLongClickListener {
				override fun onLongClick(view: View): Boolean {
					ToastUtils.showToast(context, "Numbered List")
					return true
				}
			})
		}

		lineSpacingButton = findViewById<ImageButton>(R.id.line_spacing_button).apply {
			// Line spacing has no click action yet, so it shares the no-op listener while keeping
			// its long-click toast.
			setOnClickListener(NoOpClickListener)
			setOnLongClickListener(object : View.OnLongClickListener {
				override fun onLongClick(view: View): Boolean {
					ToastUtils.showToast(context, "Line Spacing")
					return true
				}
			})
		}
	}

	/**
	 * The formatter also calls this when turning bullets on clears numbering, so only one list
	 * button stays selected.
	 */
	override fun onBulletedListModeChanged(enabled: Boolean) {
		bulletedListButton.isSelected = enabled
	}

	override fun onNumberedListModeChanged(enabled: Boolean) {
		numberedListButton.isSelected = enabled
	}
}
