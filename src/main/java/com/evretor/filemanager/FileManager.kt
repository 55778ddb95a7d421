/*
 * Provides the file-manager plugin. A companion holds static file helpers for extension parsing,
 * unique naming, recursive copy, delete and size, and regex search, while the instance opens files
 * through intents and tracks storage mounts. copy settles an existing destination through an
 * OnFileConflictListener bit mode, then recurses through PathNode children and streams file
 * contents. init registers a mount/unmount receiver, stores the application context that scanFile
 * needs, and joins the app context's destroy listeners so onDestroy can unregister the receiver.
 * Storage listeners are held weakly and pruned on each broadcast.
 */
package com.evretor.filemanager

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.bumptech.glide.Glide

import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.BuildNot
import com.evretor.settings.OnSettingsAppliedListener
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.regex.Pattern

import unnamed.BasePlugin
import unnamed.FileIconLoaderFactory
import unnamed.FileUtils
import unnamed.PreferenceStore

@BuildNot("com.example.jsconsole", "com.example.pyconsole", "com.example.notes")
class FileManager(appContext: AppContext) : BasePlugin(appContext), AppActivity.OnDestroyListener,
	OnSettingsAppliedListener {

	/**
	 * Weak references let a listener that is otherwise unreachable be collected; cleared entries
	 * are dropped on the next broadcast.
	 */
	private val listeners = ArrayList<WeakReference<OnStorageChangeListener>>()

	private val broadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			listeners.removeAll { it.get() == null }
			for (l in listeners) l.get()?.onStorageChanged()
		}
	}

	companion object {

		// One table for FileManager.copy, FileConflictDialog and FileOperation; Overwrite and Merge both proceed
		var modeReplace = 1
		var modeMerge = modeReplace
		/**
		 * Modes are bit flags tested with `and` in copy, and skip is tested before rename, so a
		 * resolver returning 6 skips while 3 (replace plus rename) renames.
		 */
		var modeSkip = 4
		var modeRename = 2
		var modeProceed = modeReplace

		@Setting("Show hidden files", path = "File manager") var SHOW_HIDDEN_FILES = false

		@PossibleValues(stringValues = ["Ascending", "Descending"]) @Setting(path = "File manager")
		var SORT_ORDER = "Ascending"

		@PossibleValues(stringValues = ["Name", "Size", "Time", "Type"]) @Setting(path = "File manager")
		var SORT_BY = "Name"

		val externalPath: String = Environment.getExternalStorageDirectory().path

		/**
		 * Takes the first SECONDARY_STORAGE entry whose path contains "sd" in any case and is
		 * readable, or null if the variable is unset or no entry qualifies.
		 */
		val secondaryStorage: String?
			get() = System.getenv("SECONDARY_STORAGE")?.split(":")
				?.firstOrNull { it.contains("sd", true) }
				?.takeIf { File(it).canRead() }

		fun getExtension(file: File) = getExtensionFromName(file.name)
		fun getExtension(node: PathNode) = getExtensionFromName(node.name)
		/**
		 * lastPathSegment is forced non-null, so a URI without a path throws.
		 */
		fun getExtension(uri: Uri) = getExtensionFromName(uri.lastPathSegment!!)
		/**
		 * Returns the text after the last dot: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc",
		 * and a name without a dot gives "".
		 */
		fun getExtensionFromName(name: String): String {
			val pos = name.lastIndexOf('.')
			return if (pos == -1) "" else name.substring(pos + 1)
		}

		// "a.tar.gz" decodes to "a.tar"
		fun decodedName(name: String) = removeExtension(name)

		fun getRootPath(): String = AppContext.rootPath
		fun getDefaultPath(): String? = externalPath

		// Replaces the characters a file name can't hold
		fun toSafeName(name: String) = name.replace(Regex("[\\\\/:*?\"<>|\u0000]"), "_")

		/**
		 * Stays null until a FileManager is constructed, and until then scanFile does nothing.
		 */
		private var scanContext: Context? = null

		// Lets the media store know about the files under file
		fun scanFile(file: File) {
			val context = scanContext ?: return
			// walk() yields the file and every descendant top-down, directories included, and the
			// null MIME array leaves type detection to the scanner.
			MediaScannerConnection.scanFile(context, file.walk().map { it.path }.toList().toTypedArray(), null, null)
		}

		fun moveContents(src: File, dst: File) {
			for (f in src.listFiles() ?: return) {
				val target = File(dst, f.name)
				// renameTo fails across mount points, so the entry is copied instead and the
				// source is deleted only if the copy succeeded; with no conflict listener,
				// existing targets are replaced.
				if (!f.renameTo(target) && copy(f, target)) deleteRecursively(f)
			}
		}

		/**
		 * Cuts at the last dot, so only the final extension goes and ".bashrc" becomes "".
		 */
		fun removeExtension(name: String) = if (name.indexOf('.') != -1) name.substring(0, name.lastIndexOf('.')) else name

		/**
		 * Keeps renaming within the same parent until no file of that name exists.
		 */
		fun findAvailableFile(file: File): File {
			var file = file
			while (file.exists()) {
				val parent = file.parent
				file = File(parent, nextUniqueName(file.name))
			}
			return file
		}

		/**
		 * Splits at the first dot so a compound extension stays whole: "a.tar.gz" becomes
		 * "a(1).tar.gz", and "report(1).txt" matches the counter pattern and becomes
		 * "report(2).txt".
		 */
		private fun nextUniqueName(name: String): String {
			var pos = name.indexOf('.')
			if (pos == -1) pos = name.length
			var base = name.substring(0, pos)
			val ext = name.substring(pos)
			val m =
				Pattern.compile("(.*?)\\(([0-9]+)\\)").matcher(base)
			if (m.find()) {
				val number = Integer.parseInt(m.group(2))
				base = m.group(1) + "(" + (number + 1) + ")"
			} else base += "(1)"
			return base + ext
		}

		fun deleteRecursively(file: File): Boolean {
			var ret = true
			if (file.isDirectory) {
				val files = file.listFiles()
				// Children go first because File.delete fails on a non-empty directory; the call
				// is evaluated before `and ret`, so every child is tried even after a failure.
				if (files != null) for (f in files) ret = deleteRecursively(f) and ret
			}
			// If any child failed, the directory itself is kept and false is returned.
			if (ret) ret = file.delete()
			return ret
		}

		fun getSize(file: File): Long {
			if (!file.isDirectory) return file.length()
			var ret: Long = 0
			// An unreadable directory gives null from listFiles and counts as zero, and directory
			// entries add no size of their own.
			val list = file.listFiles()
			if (list != null)
				for (file1 in list) ret += getSize(file1)
			return ret
		}

		fun copy(src: File, dst: File) = copy(FileNode(src), dst, null, null)

		@JvmOverloads
		fun copy(
			src: PathNode, dst: File, listener: OnProgressListener? = null,
			fileConflictListener: OnFileConflictListener? = null
		): Boolean {
			var dst = dst
			var input: InputStream? = null
			var output: OutputStream? = null
			try {
				var mode = modeProceed
				if (dst.exists()) {
					// Without a conflict listener an existing destination is replaced, which for a
					// directory means copying into it.
					mode = fileConflictListener?.resolveConflict(src, dst) ?: modeReplace
				}
				// Skipping still reports the source size so progress advances by the skipped
				// amount.
				if (mode and modeSkip != 0) {
					listener?.onProgress(src.size)
					return true
				} else if (mode and modeRename != 0) {
					dst = findAvailableFile(dst)
				} else if (mode and modeProceed == 0) {
					throw IllegalArgumentException("Invalid file conflict mode")
				}
				val srcpath = src.path
				// Copying onto itself counts as progress but returns false without touching the
				// file.
				if (srcpath == dst.path) {
					listener?.onProgress(src.size)
					return false
				}
				if (!dst.parentFile.exists()) dst.parentFile.mkdirs()
				if (!dst.exists()) {
					if (!src.isDirectory) dst.createNewFile()
					else dst.mkdir()
				}
				if (src.isDirectory) {
					var res = true
					for (child in src.children) {
						// Children share the same progress and conflict listeners, and since the
						// call comes before `and res`, a failed child does not stop the rest.
						res = copy(child, File(dst.path, child.name), listener, fileConflictListener) and res
					}
					return res
				}
				input = src.inputStream ?: return false
				output = FileOutputStream(dst)
				FileUtils.copyStreamWithProgress(input, output, listener)
				return true
			} catch (e: IOException) {
				e.printStackTrace()
				return false
			} finally {
				// close both streams, ignoring failures and streams that were never opened
				try {
					// For a directory or an early return both streams are null, and the
					// NullPointerException from !! is swallowed.
					input!!.close()
					output!!.close()
				} catch (e: IOException) {
				} catch (e: NullPointerException) {
				}
			}
		}

		fun findNodes(regex: String, dir: PathNode, listener: OnNodeFoundListener) {
			val pattern = Pattern.compile(regex)
			findNodesRecursive(pattern, dir, listener)
		}

		private fun findNodesRecursive(pattern: Pattern, node: PathNode, listener: OnNodeFoundListener) {
			for (child in node.children) {
				// Thread.interrupted clears the flag as it tests it, and the search ends by
				// throwing InterruptedException out of findNodes.
				if (Thread.interrupted()) throw InterruptedException()
				// matches needs the whole name to match, and the starting directory itself is
				// never tested.
				if (pattern.matcher(child.name).matches()) listener.onNodeFound(child)
				if (child.isDirectory) findNodesRecursive(pattern, child, listener)
			}
		}
	}

	interface OnFileOperationFinishedListener {
		fun onFileOperationFinished()
	}

	interface OnFileConflictListener {
		@Throws(InterruptedException::class)
		fun resolveConflict(source: PathNode, destination: File): Int
	}

	interface OnNodeFoundListener {
		fun onNodeFound(node: PathNode)
	}

	interface OnStorageChangeListener {
		fun onStorageChanged()
	}

	init {
		val filter = IntentFilter()
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
		filter.addAction(Intent.ACTION_MEDIA_REMOVED)
		// Media mount broadcasts carry a file: data URI, and a filter without a data scheme would
		// not match intents that carry data.
		filter.addDataScheme("file")
		context.registerReceiver(broadcastReceiver, filter)
		// Pairs with onDestroy, which unregisters the receiver registered above.
		appContext.addDestroyListener(this)
		scanContext = context.applicationContext
		// FileView loads PathNode icons through Glide
		Glide.get(context).registry.prepend(PathNode::class.java, Drawable::class.java, FileIconLoaderFactory(context))
	}

	override fun getWindowClasses(): List<Class<*>> = listOf(
		FileWindow::class.java
	)

	/**
	 * The JVM name avoids a clash with getCurrentFile() below, which would otherwise have the same
	 * signature.
	 */
	@get:JvmName("currentFile_")
	val currentFile get() = File(PreferenceStore(context, "application").getString("com.evretor.filemanager.key.current_file", externalPath))

	fun getCurrentFile() = currentFile

	fun openFile(file: File) {
		if (getExtension(file) == "apk") {
			// Special case for Api level >= 26
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
				val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
				intent.data = Uri.parse("package:" + context.packageName)
				appContext.startActivityForResult(intent) { resultCode, _ ->
					if (resultCode != Activity.RESULT_OK) {
						Toast.makeText(context, "Can't install apps without that permission",
							Toast.LENGTH_LONG).show()
					} else openFile(file)
				}
				return
			}
			val install = Intent(Intent.ACTION_INSTALL_PACKAGE)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
					Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
				install.data = getUriForFile(file)
			} else {
				install.data = Uri.parse("file://" + file.absolutePath)
			}
			context.startActivity(install)
			return
		}
		val intent = Intent(Intent.ACTION_VIEW)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or
			Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
		val ext = getExtension(file)
		// The MIME type comes from the extension alone and is null when the extension is unknown.
		intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext))
		if (appContext.intentManager.dispatch(intent, true) == null) {
			Toast.makeText(context, "Couldn't open " + file.name, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * The authority is the package name followed by ".FileProvider".
	 */
	fun getUriForFile(file: File): Uri = FileProvider.getUriForFile(context, context.packageName + ".FileProvider", file)

	fun addStorageListener(listener: OnStorageChangeListener) {
		// Duplicates are found by equals against live references; cleared entries are left for the
		// broadcast receiver to prune.
		if (listeners.find { it.get() == listener } == null)
			listeners.add(WeakReference(listener))
	}

	@UIAction(priority = 1)
	fun Open(): Boolean {
		FileDialog(appContext).open()
		return true
	}

	@BuildNot("com.example.filemanager")
	@UIAction(path = "File manager", label = "Show")
	fun Show(): Boolean {
		val window = FileWindow()
		window.init(appContext)
		window.open()
		return true
	}

	override fun onSettingsApplied() {
		// Windows not yet initialized are skipped.
		for (w in appContext.findWindows(FileWindow::class.java).filter { it.isInitialized }) w.refresh()
	}

	override fun onDestroy() = context.unregisterReceiver(broadcastReceiver)

}
