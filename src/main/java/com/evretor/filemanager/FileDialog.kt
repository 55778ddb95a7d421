/*
 * A dialog that browses nodes through a FileList and, depending on its mode, opens, saves, or
 * picks a file or folder. Clicking an openable node navigates into it, and clicking any other node
 * makes it the single selected node. The positive button then takes its result from the shown
 * folder, the clicked node, or a newly added file, and passes it to the FileManager service or to
 * the OnFileSelectedListener. The last folder is stored in the "application" preferences and
 * reloaded when the dialog is built.
 */
package com.evretor.filemanager

import android.text.Selection
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Action
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.content
import com.evretor.app.util.Build
import com.evretor.editor.java.R
import com.evretor.tree.NodeView
import java.io.File
import unnamed.ActionFactory
import unnamed.ActionPopupMenu
import unnamed.JavaScope
import unnamed.PreferenceStore
import unnamed.ToastUtils

class FileDialog(appContext: AppContext) : Dialog(appContext), FileManager.OnFileOperationFinishedListener, NodeView.OnNodeClickListener
{

	private val fileList: FileList = FileList(this)
	private val nameView: EditText
	private var selectedNode: PathNode? = null
	private var mode: Int = 0
	private val preferences: PreferenceStore
	private var onFileSelectedListener: OnFileSelectedListener? = null

	val node: JavaScope
		get() = fileList.currentNode

	fun setFile(file: File?)
	{
		// Non-null assertion: a null file throws here instead of opening a node.
		setNode(FileNode(file!!))
	}

	val file: File?
		get()
		{
			val node = node
			return if (node is PathNode) node.file else null
		}

	val fileName: String
		get() = nameView.text.toString()

	constructor(appContext: AppContext, file: File) : this(appContext)
	{
		setFile(file)
	}

	init
	{
		fileList.setOnNodeClickListener(this)
		content = fileList
		nameView = fileList.findViewById(R.id.file_name)
		mode = OPEN_MODE
		preferences = PreferenceStore(context, "application")
		enableActionBar()
		// Restores the last stored folder, or FileManager.externalPath when none is saved. The
		// secondary constructor then overrides it with its own file.
		setFile(File(preferences.getString(FileDialog.CURRENT_FILE_KEY, FileManager.externalPath)))
		cancelable = false
		setMode(OPEN_MODE)
	}

	fun setMode(mode: Int)
	{
		this.mode = mode
		when (mode)
		{
			OPEN_MODE ->
			{
				title = "Open..."
				setPositiveButtonText("Open")
			}
			SAVE_MODE ->
			{
				title = "Save as..."
				selectedNode = node as? PathNode
				nameView.visibility = View.VISIBLE
				// Shows the soft keyboard at once, since save mode needs a typed name.
				alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
				setPositiveButtonText("Save")
			}
			SELECT_MODE ->
			{
				title = "Select..."
				selectedNode = node as? PathNode
				setPositiveButtonText("Select")
			}
			SELECT_FILE_MODE ->
			{
				title = "Select..."
				setPositiveButtonText("Select")
			}
		}
	}

	fun setFileName(fileName: String)
	{
		nameView.setText(fileName)
		val text = nameView.text
		// Select the name up to its extension
		val dotIndex = text.toString().lastIndexOf('.')
		// For "notes.txt" dotIndex is 5, so "notes" (0 to 5) is selected and typing keeps ".txt".
		// For "README" the whole text is selected.
		val range = if (dotIndex == -1) text.length else dotIndex
		Selection.setSelection(text, 0, range)
		nameView.requestFocus()
	}

	fun open(node: JavaScope)
	{
		setNode(node)
		open()
	}

	fun open(file: File)
	{
		open(FileNode(file))
	}

	fun setOnFileSelectedListener(listener: OnFileSelectedListener)
	{
		this.onFileSelectedListener = listener
	}

	fun setOnFileSelectedListener(listener: (File) -> Boolean)
	{
		setOnFileSelectedListener(object : OnFileSelectedListener
		{
			override fun onFileSelected(file: File): Boolean
			{
				return listener(file)
			}
		})
	}

	fun setFileExtension(fileExtension: String)
	{
		// "*.java" puts the dot at 1, so only the "*" is selected and typing replaces it.
		setFileName("*.$fileExtension")
	}

	fun setNode(node: JavaScope)
	{
		fileList.openNode(node)
	}

	override fun onNodeClick(view: NodeView)
	{
		val node = view.node as PathNode
		if (node.isOpenable)
		{
			setNode(node)
			// Navigating away clears the selection, because it belonged to the previous folder's
			// listing.
			if (selectedNode != null)
			{
				fileList.deselectAll()
				selectedNode = null
			}
		}
		else
		{
			// In SELECT_MODE only folders are chosen, so clicks on other nodes are ignored.
			if (mode == FileDialog.SELECT_MODE)
				return

			// Only one node stays selected: the previous one is deselected first.
			if (selectedNode != null)
				fileList.deselectNode(selectedNode!!)

			selectedNode = node
			fileList.selectNode(selectedNode!!)
		}
	}

	override fun onPositiveButtonClicked()
	{
		val node = node as? PathNode
		if (node == null) return

		if (mode == SELECT_MODE)
		{
			// In SELECT_MODE the result is the folder currently shown, not a clicked item.
			selectedNode = node
		}
		else if (mode == SAVE_MODE)
		{
			val name: String = nameView.text.toString()
			if (node.hasChild(name))
			{
				Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
				return
			}

			// If addFile yields null, a toast is shown and the dialog stays open.
			selectedNode = node.addFile(name) ?: run {
				ToastUtils.showToast(context, "Can't create files here")
				return
			}
		}

		// In OPEN and SELECT_FILE modes, selectedNode comes only from a click, so pressing the
		// button without one does nothing.
		if (selectedNode != null)
		{
			if (mode == OPEN_MODE)
			{
				val fileManager = appContext.getService(FileManager::class.java)
				fileManager.openFile(selectedNode!!.file)
				if (node is FileNode)
				{
					// Stores the shown folder rather than the opened file, so the next dialog
					// starts there.
					preferences.putString(CURRENT_FILE_KEY, node.path)
					preferences.apply()
				}

				close()
			}

			if (mode == SELECT_MODE || mode == SELECT_FILE_MODE || mode == SAVE_MODE)
			{
				checkNotNull(onFileSelectedListener) { "You have to set an OnFileSelectedListener." }
				// Only a true result saves the folder and closes the dialog. A false result leaves
				// the dialog open for another choice.
				if (onFileSelectedListener!!.onFileSelected(selectedNode!!.file))
				{
					preferences.putString(CURRENT_FILE_KEY, node.path)
					preferences.apply()
					close()
				}
			}
		}
	}

	@UIAction(icon = R.drawable.baseline_add_white_24, priority = 1, weight = 9)
	fun New(view: View): Boolean
	{
		// Gathers the actions under the "New" path for this dialog, which NewFile and NewFolder
		// declare in their @UIAction. They are shown in a popup anchored to the pressed view.
		val actions: List<Action> = ActionFactory.getActionsForPath(context, "New", this)
		val actionPopupMenu = ActionPopupMenu(context, view)
		actionPopupMenu.addActions(actions)
		actionPopupMenu.show()
		return true
	}

	@UIAction(label = "File", path = "New")
	fun NewFile(): Boolean
	{
		val node = node as? PathNode

		return if (node != null)
		{
			val newFileDialog = NewFileDialog(appContext)
			// Lets onFileOperationFinished refresh the list once the new entry exists.
			newFileDialog.setOnFileOperationFinishedListener(this)
			newFileDialog.path = node.path
			newFileDialog.open()
			true
		}
		else
		{
			ToastUtils.showToast(context, "Can't create a file here")
			false
		}
	}

	@UIAction(label = "Folder", path = "New")
	fun NewFolder(): Boolean
	{
		val node = node as? PathNode

		return if (node != null)
		{
			val newFileDialog = NewFileDialog(appContext)
			newFileDialog.setOnFileOperationFinishedListener(this)
			newFileDialog.path = node.path
			newFileDialog.mode = NewFileDialog.FOLDER_MODE
			newFileDialog.open()
			true
		}
		else
		{
			ToastUtils.showToast(context, "Can't create a folder here")
			false
		}
	}

	@UIAction(icon = R.drawable.baseline_home_24, priority = 2, weight = 10)
	@Build(value = ["com.evretor.ide", "com.evretor.terminal", "com.evretor.ide.java"])
	fun Home(): Boolean
	{
		val path = AppContext.homePath
		fileList.openPath(path)
		return true
	}

	@UIAction(icon = R.drawable.baseline_sd_storage_24, priority = 2, weight = 10)
	fun Storage(): Boolean
	{
		fileList.openPath(FileManager.externalPath)
		return true
	}

	override fun onFileOperationFinished()
	{
		fileList.refresh()
	}

	interface OnFileSelectedListener
	{
		fun onFileSelected(file: File): Boolean
	}

	companion object
	{

		private const val serialVersionUID: Long = 0L

		const val OPEN_MODE = 0
		const val SAVE_MODE = 1
		val saveMode: Int
			get() = FileDialog.SAVE_MODE
		const val SELECT_MODE = 2
		val selectMode: Int
			get() = FileDialog.SELECT_MODE

		const val SELECT_FILE_MODE = 3

		// FileList writes the same key literal whenever it opens a readable folder.
		private const val CURRENT_FILE_KEY = "com.evretor.filemanager.key.current_file"

		// The mode a folder picker opens in
		fun defaultMode(): Int = SELECT_MODE
	}
}
