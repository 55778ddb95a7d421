/*
 * A TemplateDialog that makes a stylesheet: the base class's path and name map to "<name>.css",
 * HtmlTemplates writes it, and the app context is asked for a receiver to view it.
 */
package com.evretor.templates.web

import android.content.Intent
import android.net.Uri
import com.evretor.app.core.AppContext
import com.evretor.app.ui.setTitle
import com.evretor.templates.TemplateDialog
import unnamed.HtmlTemplates
import unnamed.ToastUtils
import java.io.File
import java.io.IOException

class NewCSSStyleDialog(appContext: AppContext) : TemplateDialog(appContext) {
	override fun getTemplateFile(): File {
		return File(path, "$name.css")
	}

	override fun createTemplate(): Boolean {
		// The result stays false unless both the write and the view request finish without an
		// IOException. On failure a toast is shown instead.
		var result = false
		try {
			HtmlTemplates.writeStylesheet(templateFile)
			appContext.findReceiver(Intent.ACTION_VIEW, Uri.fromFile(templateFile))
			result = true
		} catch (e: IOException) {
			e.printStackTrace()
			ToastUtils.showToast(context, "An error occurred while creating the style sheet")
		}
		return result
	}

	companion object {
		private const val serialVersionUID = 0L
	}

	init {
		setTitle("New CSS Style")
	}
}
