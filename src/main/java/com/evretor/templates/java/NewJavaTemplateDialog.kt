/*
 * Creates one Java class or interface file and opens it in a JavaEditorWindow. The `type` field
 * chooses which, and setTemplateType sets it after construction. The package and path fields are
 * prefilled from the FileManager's current file. Choosing a folder through the FileDialog replaces
 * the path and, for folders under src, the package too. Save checks the name and path, adds
 * package folders under a bare src path, and creates the parent folders. It then writes the file
 * through JavaTemplates, opens the editor and closes the dialog.
 */
package com.evretor.templates.java

import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.setTitle
import com.evretor.app.ui.Dialog
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileDialog.OnFileSelectedListener
import com.evretor.filemanager.FileManager
import unnamed.JavaTemplates
import java.io.File
import java.io.IOException

class NewJavaTemplateDialog(appContext: AppContext) : Dialog(appContext), View.OnClickListener,
		OnFileSelectedListener {
	private val nameView: EditText
	private val packageView: EditText
	private val pathView: TextView
	private val mainMethodLayout: LinearLayout
	private val mainMethodOption: CheckBox
	/**
	 * The default of 0 equals CLASS_TYPE, so without a setTemplateType call the dialog makes a
	 * class.
	 */
	private var type = 0
	/**
	 * Only the interface case hides the main-method row. Any other value leaves the title
	 * unchanged.
	 */
	fun setTemplateType(type: Int) {
		this.type = type
		if ((type == classType)) {
			setTitle("New Class")
		} else if ((type == interfaceType)) {
			setTitle("New Interface")
			mainMethodLayout.visibility = View.GONE
		}
	}

	override fun onClick(view: View) {
		val dialog = FileDialog(appContext)
		dialog.setMode(FileDialog.SELECT_MODE)
		dialog.setOnFileSelectedListener(this)
		dialog.open()
	}

	override fun onFileSelected(folder: File): Boolean {
		// The regex has to match the whole path, so any path containing "/src" passes. A derived
		// package only replaces the current one when it is non-empty: "/p/src" yields "" and keeps
		// the old package.
		if (folder.path.matches(".*/src.*".toRegex())) {
			pathView.setText(folder.path)
			val name: String = packageFromFile(folder)
			if (name.isNotEmpty()) {
				packageView.setText(name)
			}
		} else pathView.setText(folder.path)
		return true
	}

	override fun onPositiveButtonClicked() {
		val name = nameView.text.toString()
		if (name.isEmpty()) {
			Toast.makeText(context, "Name can't be empty", Toast.LENGTH_LONG).show()
			return
		}
		// This rejects names ending in ".java" with at least one character before it, such as
		// "Foo.java".
		if (name.matches(".+?\\.java".toRegex())) {
			Toast.makeText(context, "Don't add .java to the name", Toast.LENGTH_LONG).show()
			return
		}
		val packageName = packageView.text.toString()
		var path = pathView.text.toString()
		if (path.isEmpty()) {
			Toast.makeText(context, "Select a path", Toast.LENGTH_LONG).show()
			return
		}
		// This applies only when the path ends in "src". For example, "/p/src" with package
		// "com.x" becomes "/p/src/com/x", while "/p/src/com" is left unchanged.
		if (path.matches(".*src".toRegex()) && packageName.isNotEmpty()) {
			path =
					path + "/" + packageName.replace('.', '/')
		}
		val templateFile = File(path, "$name.java")
		val parentDir = templateFile.parentFile
		// The folders are created before the existence check, so they stay even when the file is
		// rejected.
		parentDir.mkdirs()
		if (templateFile.exists()) {
			Toast.makeText(context, "File already exists", Toast.LENGTH_LONG).show()
			return
		}
		try {
			// Class files get the checkbox's main-method choice. Interfaces go through
			// writeSimpleJavaClass, which takes no such flag.
			if ((this.type == classType)) JavaTemplates.writeJavaClass(
					appContext,
					packageName,
					name,
					mainMethodOption.isChecked,
					templateFile
			) else if ((this.type == interfaceType)) JavaTemplates.writeSimpleJavaClass(
					appContext,
					packageName,
					name,
					templateFile
			)
		} catch (e: IOException) {
			// Only an IOException is caught. The dialog stays open, and no editor is opened.
			e.printStackTrace()
			Toast.makeText(
					context,
					"An error occured while creating the template", Toast.LENGTH_LONG
			).show()
			return
		}
		// This is reached only after a successful write, so the editor always opens an existing
		// file.
		val fileUri = Uri.fromFile(templateFile)
		val editorWindow = JavaEditorWindow(fileUri)
		editorWindow.init(appContext)
		editorWindow.open()
		close() //Close dialog as we successfully created java template
	}

	companion object {
		private const val serialVersionUID = 0L
		/**
		 * These public getters expose the private constants to callers of setTemplateType.
		 */
		val classType: Int
			get() = CLASS_TYPE
		val interfaceType: Int
			get() = INTERFACE_TYPE

		//Types
		private const val CLASS_TYPE = 0
		private const val INTERFACE_TYPE = 1

		// Strips everything up to "src/" (and an optional "<dir>/java/") and turns the rest into a package name
		private fun packageFromFile(file: File): String {
			var pack = ""
			// The lazy match stops at the first "/src/" and then drops one optional "<dir>/java/"
			// (or a final "<dir>/java"). For example, "/p/app/src/main/java/com/x" gives "com.x",
			// "/p/app/src/main/java" gives "" and "/p/src/util" gives "util". A path ending in "src"
			// without a slash has no "src/" and gives "".
			if (file.path.indexOf("src/") != -1) pack = file.path
					.replaceFirst("^.*?/src/([^/]*/java(/|$))?".toRegex(), "")
					.replace('/', '.')
			return pack
		}
	}

	init {
		setContent(R.layout.javatemplatedialog)
		val fileMan = appContext.getService(FileManager::class.java)
		nameView = findViewById(R.id.name)
		packageView = findViewById(R.id.class_package)
		// The package is prefilled from the same current file that seeds the path.
		packageView.setText(
				packageFromFile(
						fileMan.currentFile
				)
		)
		pathView = findViewById(R.id.path)
		pathView.setText(fileMan.currentFile.path)
		val pathSelector = findViewById<ImageButton>(R.id.path_selecter)
		pathSelector.setOnClickListener(this)
		mainMethodLayout = findViewById(R.id.main_method_layout)
		mainMethodOption = findViewById(R.id.main_method_option)
		setPositiveButtonText("Save")
	}
}
