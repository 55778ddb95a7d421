/*
 * Child checks on a folder: whether it holds a file or a folder of the given name.
 */
package unnamed

import java.io.File

object FileChecks {
	fun hasChildFile(name: String, dir: File): Boolean = File(dir, name).isFile

	fun hasChildDirectory(name: String, dir: File): Boolean = File(dir, name).isDirectory
}
