/*
 * A TemplateDialog that makes an HTML page: the base class's path and name map to "<name>.html",
 * and HtmlTemplates writes it using the app context. The app context is then asked to view the
 * page.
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

class NewWebPageDialog(appContext: AppContext) : TemplateDialog(appContext) {
	override fun getTemplateFile(): File {
		return File(path, "$name.html")
	}

	override fun createTemplate(): Boolean {
		// The result stays false unless both the write and the view request finish without an
		// IOException. On failure a toast is shown.
		var result = false
		try {
			HtmlTemplates.writeHtmlPage(appContext, templateFile)
			appContext.findReceiver(Intent.ACTION_VIEW, Uri.fromFile(templateFile))
			result = true
		} catch (e: IOException) {
			e.printStackTrace()
			ToastUtils.showToast(context, "An error occurred while creating the template")
		}
		return result
	}

	companion object {
		private const val serialVersionUID = 0L
	}

	init {
		setTitle("New Web Page")
	}
}
