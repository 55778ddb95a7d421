/*
 * A TemplateDialog that makes a script: the base class's path and name map to "<name>.js",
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

class NewJSScriptDialog(appContext: AppContext) : TemplateDialog(appContext) {
	override fun getTemplateFile(): File {
		return File(path, "$name.js")
	}

	override fun createTemplate(): Boolean {
		// The result is true only when both the write and the view request finish without an
		// IOException. On failure a toast explains the error.
		var result = false
		try {
			HtmlTemplates.writeScript(templateFile)
			appContext.findReceiver(Intent.ACTION_VIEW, Uri.fromFile(templateFile))
			result = true
		} catch (e: IOException) {
			e.printStackTrace()
			ToastUtils.showToast(context, "An error occurred while creating the script")
		}
		return result
	}

	companion object {
		private const val serialVersionUID = 0L
	}

	init {
		setTitle("New JS Script")
	}
}
