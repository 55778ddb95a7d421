/*
 * Builds a new Java project folder with a starter Main.java, inside a parent directory the user
 * picks. The path field starts at the FileManager's current file. The arrow button opens a
 * FileDialog in select mode, whose onFileSelected callback writes the chosen path back into the
 * field. Save checks the name, works out the project folder and the source file path, and refuses
 * a folder that already exists. It then creates the folders, writes the class and asks the app
 * context for a receiver to view the file.
 */
package com.evretor.templates.java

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
import unnamed.JavaTemplates
import java.io.File

class NewJavaProjectDialog(appContext: AppContext) : Dialog(appContext), View.OnClickListener,
		OnFileSelectedListener {
	private val nameView: EditText
	private val packageView: EditText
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
		val javaProjectName = nameView.text.toString()
		val packageName = packageView.text.toString()
		val path = pathView.text.toString()
		// Spaces are the only characters checked here, so other unusual characters reach File
		// unchanged.
		if (javaProjectName.contains(" ")) {
			Toast.makeText(context, "Spaces is not allowed in project names", Toast.LENGTH_LONG)
					.show()
			return
		}
		val projectDir = File(path, javaProjectName)
		val templateFile: File
		// The package's dots become folders. For example, path "/sdcard", name "Demo" and package
		// "com.x" give /sdcard/Demo/src/com/x/Main.java, while a blank package gives
		// /sdcard/Demo/src/Main.java.
		templateFile = if (packageName.isBlank()) File(projectDir, "src/Main.java") else File(
				projectDir,
				"/src/" + packageName.replace('.', '/') + "/Main.java"
		)
		// This check runs before anything is written, so an existing folder is never written into.
		if (projectDir.exists()) {
			Toast.makeText(context, "Project name already taken", Toast.LENGTH_LONG).show()
			return
		}
		try {
			val result = JavaTemplates.createProjectDirs(projectDir)
			// This runs whatever createProjectDirs returned. The fourth argument, which the class
			// dialog takes from its main-method checkbox, is fixed to true here.
			JavaTemplates.writeJavaClass(appContext, packageName, "Main", true, templateFile)
			if (result) {
				Toast.makeText(context, "Project created", Toast.LENGTH_LONG).show()
				close()
			} else Toast.makeText(
					context,
					"Error couldn't create project", Toast.LENGTH_LONG
			).show()
			// This runs after either toast, so the view request happens even when the result was
			// false.
			appContext.findReceiver(Intent.ACTION_VIEW, templateFile)
		} catch (e: Exception) {
			// Any exception from the two template calls ends up here, and the dialog stays open.
			Log.e(TAG, "Error while creating java project : " + e.message)
			Toast.makeText(
					context,
					"An error occured while creating java project", Toast.LENGTH_LONG
			).show()
		}
	}

	companion object {
		private const val serialVersionUID = 0L
	}

	/**
	 * The content layout must be set before findViewById can resolve the three fields, which are
	 * only assigned here.
	 */
	init {
		setTitle("New Java Project")
		setContent(R.layout.newjavaprojectdialog)
		nameView = findViewById(R.id.project_name)
		packageView = findViewById(R.id.project_package)
		pathView = findViewById(R.id.project_path)
		pathView.setText(appContext.getService(FileManager::class.java).currentFile.path)
		val pathSelector = findViewById<ImageButton>(R.id.path_selecter)
		pathSelector.setOnClickListener(this)
		setPositiveButtonText("Save")
	}
}
