/*
 * Offers a file as a completion entry named by its file name. It is shown through a FileView,
 * reusing the given view when it already is one, and it checks whether the file is a directory
 * each time that is asked.
 */
package unnamed

import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileNode
import com.evretor.filemanager.FileView
import com.evretor.lang.Completion
import java.io.File

private fun FileView.setNode(node: JavaScope) {
	this.node = node
}

class FileCompletion(
	private val file: File
) : Completion {
	private val fileName: String = file.name
	override val name: String get() = fileName
	override val info: Nothing? = null
	val isDirectory: Boolean
		get() = file.isDirectory

	override fun asView(appContext: AppContext, view: View?): View =
		(view as? FileView ?: FileView(appContext)).apply { setNode(FileNode(file)) }
}
