/*
 * The file-to-Uri form LayoutEditorWindow calls (ToastUtils.toUri).
 */
package unnamed

import java.io.File

object ResourceUtils {
	fun toUri(file: File) = ToastUtils.toUri(file)
}
