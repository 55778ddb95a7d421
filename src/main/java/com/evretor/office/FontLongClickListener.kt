/*
 * Shows a "Text Font" toast on long click, the usual way to label an icon button.
 */
package com.evretor.office

import android.content.Context
import android.view.View
import unnamed.ToastUtils

typealias TextFontSpinnerLongClickListener = FontLongClickListener

class FontLongClickListener(private val context: Context) : View.OnLongClickListener {

	override fun onLongClick(view: View): Boolean {
		ToastUtils.showToast(context, "Text Font")
		// Returning true consumes the long click, so no normal click follows.
		return true
	}
}
