/*
 * Dialog that gathers a repository URL and a destination, with the destination prefilled from the
 * file manager's current path. The image button opens a FileDialog whose selection replaces the
 * destination text. The positive button rejects either field when it is empty. Otherwise it opens
 * a new TerminalWindow with a gitclone command, disables its keyboard and closes the dialog.
 */
package com.evretor.git

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.setTitle
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import com.evretor.terminal.TerminalWindow
import java.io.File

public class CloneRepositoryDialog(appContext: AppContext) : Dialog(appContext), View.OnClickListener, FileDialog.OnFileSelectedListener {
	
	
	/**
	 * Transient views are left out of Java serialization.
	 */
	@Transient
	private val url: EditText
	@Transient
	private val dest: EditText
	
	
	init {
		setTitle("Clone")
		setContent(R.layout.clonerepositorydialog)
		
		url = findViewById(R.id.repo_url) as EditText
		dest = findViewById(R.id.repo_dest) as EditText
		dest.setText(this.appContext.getService(FileManager::class.java).getCurrentFile().path)
		(findViewById(R.id.dest_selecter) as ImageButton).setOnClickListener(this)
		
		setPositiveButtonText("Clone")
	}
	
	override fun onClick(view: View) {
		val dialog = FileDialog(appContext)
		dialog.setMode(FileDialog.defaultMode())
		dialog.setOnFileSelectedListener(this)
		dialog.open()
	}
	
	override fun onFileSelected(file: File): Boolean {
		dest.setText(file.path)
		return true
	}
	
	public override fun onPositiveButtonClicked() {
		val url = this.url.text.toString()
		if(url.length == 0) {
			Toast.makeText(context, "Enter an url", Toast.LENGTH_LONG).show()
			return
		}
		val dest = this.dest.text.toString()
		if(dest.length == 0) {
			Toast.makeText(context, "Enter a destination", Toast.LENGTH_LONG).show()
			return
		}
		val terminal = TerminalWindow()
		terminal.init(appContext)
		terminal.isKeyboardEnabled = false
		// The trailing carriage return ends the command line as Enter would.
		terminal.open("gitclone " + quoteArgument(url) + " " + quoteArgument(dest) + "\r")
		close()
	}
	
	private fun quoteArgument(value: String): String {
		// Shell single-quoting: each embedded quote closes the string, adds an escaped quote and
		// reopens it, so it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'"
	}
	
	public companion object {
		private const val serialVersionUID = 0L
	}
}
