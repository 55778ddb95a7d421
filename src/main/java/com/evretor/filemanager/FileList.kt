/*
 * A NodeList that shows PathNodes, hides hidden files unless FileManager.SHOW_HIDDEN_FILES is set,
 * and keeps the listing current. Each openNode call replaces the single observer with one on the
 * opened folder, or on its nearest FileNode ancestor, and every observed event triggers refresh.
 * Opening a readable folder also writes it to the preference key that FileDialog reads. An "Sd
 * Card" action is added to the window's action bar and is shown or hidden as the FileManager
 * reports storage changes.
 */
package com.evretor.filemanager

import android.content.pm.PackageManager
import android.view.View
import com.evretor.app.ui.Action
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import com.evretor.tree.NodeList
import java.io.File
import unnamed.FileUtils
import unnamed.JavaScope
import unnamed.NodeFilter
import unnamed.PathNodeAdapter
import unnamed.PreferenceStore
import unnamed.ToastUtils

class FileList(window: Window) : NodeList(window), FileManager.OnStorageChangeListener
{
	private val preferences: PreferenceStore = PreferenceStore(context, "application")
	private var fileObserver: FileNodeObserver? = null

	override val selectedNodes: Collection<PathNode>
		get() = super.selectedNodes.map { it as PathNode }

	init
	{
		// Show Files
		adapter = PathNodeAdapter(this)

		// File Filter
		filter = object : NodeFilter()
		{
			override fun accept(node: JavaScope): Boolean
			{
				return FileManager.SHOW_HIDDEN_FILES || !FileUtils.isHidden(node)
			}
		}

		// Sd Card
		val actionBar = window.actionBar
		val sdCardAction = Action(context, R.drawable.ic_sd_card_48dp, "Sd Card") { _: View ->
			val sdCard = FileUtils.getSdCard()
			if (sdCard != null)
			{
				openNode(sdCard)
			}
			else
			{
				ToastUtils.showToast(context, "Sd card removed")
				// Hides the action at once if the card disappeared between storage notifications.
				actionBar.hideActionByLabel("Sd Card")
			}

			true
		}
		sdCardAction.setPriority(3)
		sdCardAction.setWeight(10)
		actionBar.addAction(sdCardAction)
		if (FileUtils.getSdCard() == null)
		{
			actionBar.hideActionByLabel("Sd Card")
		}
		// Registers this list so onStorageChanged can toggle the action.
		appContext.getService(FileManager::class.java).addStorageListener(this)
	}

	fun openPath(path: String)
	{
		val node = PathNode.fromPath(path)
		openNode(node)
	}

	override fun openNode(node: JavaScope)
	{
		super.openNode(node)
		// Stops the previous observer first, so at most one folder is watched at a time.
		fileObserver?.stopWatching()
		fileObserver = null
		if (node is FileNode)
		{
			if (!node.isReadable)
			{
				// If the folder is unreadable and the permission is missing, a permission request
				// is made. On grant, openNode runs again, which then stores the folder and starts
				// watching it.
				if (!appContext.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
				{
					appContext.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE") { code: Int ->
						if (code == PackageManager.PERMISSION_GRANTED)
						{
							openNode(node)
						}
						else
						{
							ToastUtils.showToast(context, "You can't access your files without granting this app the permission to access files")
						}
					}
				}
				else
				{
					ToastUtils.showToast(context, "Not readable")
				}
			}
			else
			{
				// Same key as FileDialog.CURRENT_FILE_KEY.
				preferences.putString("com.evretor.filemanager.key.current_file", node.path)
				preferences.apply()
				FileNodeObserver(node).also {
					it.startWatching()
					fileObserver = it
				}
			}
		}
		else
		{
			// Watch the nearest enclosing node that is backed by a real file
			var parent: JavaScope? = node.parent
			while (parent != null && parent !is FileNode)
			{
				parent = parent.parent
			}
			if (parent is FileNode)
			{
				FileNodeObserver(parent).also {
					it.startWatching()
					fileObserver = it
				}
			}
		}
	}

	override fun updateSelectionsView()
	{
		if (selectedNodes.isNotEmpty())
		{
			selectionsView.visibility = View.VISIBLE
			val text = StringBuilder()
			var files = 0
			var folders = 0
			for (node in selectedNodes)
			{
				if (node.isDirectory)
				{
					folders += 1
				}
				else
				{
					files += 1
				}
			}
			if (files > 0)
			{
				if (files == 1)
				{
					text.append(" 1 file,")
				}
				else
				{
					text.append(" $files files,")
				}
			}
			if (folders > 0)
			{
				if (folders == 1)
				{
					text.append(" 1 folder,")
				}
				else
				{
					text.append(" $folders folders,")
				}
			}
			// Drops the leading space and the trailing comma. With 2 files and 1 folder, " 2
			// files, 1 folder," becomes "2 files, 1 folder selected". A non-empty selection always
			// appends at least one part, so both deletes have a character to remove.
			text.deleteCharAt(0)
			text.deleteCharAt(text.length - 1)
			text.append(" selected")
			selectionsView.text = text
		}
		else
		{
			selectionsView.visibility = View.GONE
		}
	}

	override fun onStorageChanged()
	{
		val actionBar = window.actionBar
		if (FileUtils.getSdCard() == null)
		{
			actionBar.hideActionByLabel("Sd Card")
		}
		else
		{
			actionBar.showActionByLabel("Sd Card")
		}
	}

	// Every create, closed write, modify, delete or move event reloads the whole list.
	private inner class FileNodeObserver(node: FileNode) : FileObserver(node.file)
	{

		override fun onCreated(file: File)
		{
			refresh()
		}

		override fun onClosedWrite(file: File)
		{
			refresh()
		}

		override fun onModified(file: File)
		{
			refresh()
		}

		override fun onDeleted(file: File)
		{
			refresh()
		}

		override fun onMovedTo(file: File)
		{
			refresh()
		}

		override fun onMovedFrom(file: File)
		{
			refresh()
		}
	}
}
