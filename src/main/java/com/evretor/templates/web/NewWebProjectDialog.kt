/*
 * Builds a web project folder inside a chosen parent directory through
 * HtmlTemplates.createWebProject. The path field starts at the FileManager's current file. A
 * FileDialog opened from the arrow button can replace it through onFileSelected. Save rejects
 * names with spaces and folders that already exist, then creates the project. On success it opens
 * the folder's index.html and closes the dialog; otherwise it shows an error and stays open.
 */
package com.evretor.templates.web

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.setTitle
import com.evretor.app.ui.Dialog
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileDialog.OnFileSelectedListener
import com.evretor.filemanager.FileManager
import unnamed.HtmlTemplates
import unnamed.ToastUtils
import java.io.File

class NewWebProjectDialog(appContext: AppContext) : Dialog(appContext), View.OnClickListener,
		OnFileSelectedListener {
	private val nameView: EditText
	private val pathView: EditText
	override fun onClick(view: View) {
		val dialog = FileDialog(appContext)
		dialog.setMode(FileDialog.SELECT_MODE)
		dialog.setOnFileSelectedListener(this)
		dialog.open()
	}

	override fun onFileSelected(file: File): Boolean {
		pathView.setText(file.path)
		return true
	}

	override fun onPositiveButtonClicked() {
		val name = nameView.text.toString()
		val path = pathView.text.toString()
		// This flag is set only after createWebProject returns, so one branch below handles both
		// outcomes.
		var result = false
		if (name.contains(" ")) {
			Toast.makeText(context, "Spaces is not allowed in project names", Toast.LENGTH_LONG)
					.show()
			return
		}
		// For example, path "/sdcard" and name "site" give /sdcard/site.
		val projectDir = File(path, name)
		if (projectDir.exists()) {
			Toast.makeText(context, "Name is already taken", Toast.LENGTH_LONG).show()
			return
		}
		try {
			HtmlTemplates.createWebProject(appContext, projectDir)
			result = true
		} catch (e: Exception) {
			// Any exception is logged with its stack trace, and `result` stays false.
			Log.e(TAG, "Error while creating web project", e)
		}
		if (result) {
			ToastUtils.showToast(context, "Project created")
			appContext.findReceiver(Intent.ACTION_VIEW, File(projectDir, "index.html"))
			close()
		} else ToastUtils.showToast(context, "Error couldn't create the project")
	}

	companion object {
		private const val serialVersionUID = 0L
	}

	/**
	 * The layout must be set before the two fields and the selector button can be found.
	 */
	init {
		setTitle("New Web Project")
		setContent(R.layout.newwebprojectdialog)
		nameView = findViewById(R.id.project_name)
		pathView = findViewById(R.id.project_path)
		pathView.setText(appContext.getService(FileManager::class.java).currentFile.path)
		val pathSelector = findViewById<ImageButton>(R.id.path_selecter)
		pathSelector.setOnClickListener(this)
		setPositiveButtonText("Save")
	}
}
