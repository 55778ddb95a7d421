/*
 * Checks file, then each parent directory upward, for an entry named name, returning the nearest
 * existing match or null.
 */
package unnamed

import java.io.File

fun findInAncestors(name: String, file: File): File? {
    var dir: File? = file
    while (dir != null) {
        val child = File(dir, name)
        if (child.exists()) return child

        dir = dir.parentFile
    }

    return null
}
