/*
 * Shows a popup menu of the format bar's font names, anchored to the clicked view. Each entry's
 * label goes through FloatStringTrimmer.format, and its handler keeps the entry's position so the
 * raw name can be read back from fontNames.
 */
package com.evretor.office

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import unnamed.FloatStringTrimmer

typealias TextFontSpinnerClickListener = FontNameClickListener

class FontNameClickListener(
		private val textFormatBar: TextFormatBar,
		private val context: Context) : View.OnClickListener {

	override fun onClick(view: View) {
		PopupMenu(context, view).run {
			menu.run {
				// The index from forEachIndexed ties each menu item to the same position in
				// fontNames, so the unformatted name can be read back even though the label is
				// formatted.
				textFormatBar.fontNames
						.map { FloatStringTrimmer.format(it) }
						.forEachIndexed { index, fontName ->
							add(fontName).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {

								override fun onMenuItemClick(item: MenuItem): Boolean {
									val fontName = textFormatBar.fontNames[index]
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
