/*
 * Finds a file by name in the folder of a given file or in the nearest folder above it, the way
 * AndroidProjectGenerator looks for AndroidManifest.xml.
 */
package unnamed

import java.io.File

object FileLookup {
	fun find(name: String, file: File): File? {
		var dir: File? = file.parentFile
		while (dir != null && !File(dir, name).exists()) {
			dir = dir.parentFile
		}
		return if (dir == null) null else File(dir, name)
	}
}
