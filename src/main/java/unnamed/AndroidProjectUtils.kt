/*
 * Detects Android project folders: AndroidManifest.xml plus src and res directories must all
 * exist.
 */
package unnamed

import java.io.File

fun isAndroidProject(file: File): Boolean {
    return FileChecks.hasChildFile("AndroidManifest.xml", file)
            && FileChecks.hasChildDirectory("src", file)
            && FileChecks.hasChildDirectory("res", file)
}
