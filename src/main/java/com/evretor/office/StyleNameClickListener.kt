/*
 * Shows a popup menu of the format bar's style names, anchored to the clicked view. It mirrors the
 * font-name menu: labels go through FloatStringTrimmer.format, and each item's handler looks up
 * styleNames by the position it captured.
 */
package com.evretor.office

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import unnamed.FloatStringTrimmer

typealias TextStyleSpinnerClickListener = StyleNameClickListener

class StyleNameClickListener(
		private val textFormatBar: TextFormatBar,
		private val context: Context) : View.OnClickListener {

	override fun onClick(view: View) {
		PopupMenu(context, view).run {
			menu.run {
				// Labels are formatted for display, but the captured index points back into the
				// unformatted styleNames list.
				textFormatBar.styleNames
						.map { FloatStringTrimmer.format(it) }
						.forEachIndexed { index, styleName ->
							add(styleName).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {

								override fun onMenuItemClick(item: MenuItem): Boolean {
									val styleName = textFormatBar.styleNames[index]
									// Returning true marks the menu click as handled.
									return true
								}
							})
						}
			}
			show()
		}
	}
}
