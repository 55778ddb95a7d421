/*
 * The file helpers LayoutEditorWindow calls: a file's name without its extension, and its bytes.
 */
package unnamed

import com.evretor.filemanager.FileManager
import java.io.File

object FileHelper {
	fun baseName(file: File): String = FileManager.removeExtension(file.name)

	fun readBytes(file: File): ByteArray = file.readBytes()
}
