/*
 * Presents the decoded content of a parent node as a read-only child file node: its path appends a
 * name derived from the parent's name, it reports no timestamp (0) and unknown size (-1), deletion
 * always fails, and reading opens the parent's stream through a CompressorStreamFactory.
 */
package unnamed

import com.evretor.filemanager.FileManager
import com.evretor.filemanager.PathNode
import java.io.BufferedInputStream
import java.io.InputStream
import org.apache.commons.compress.compressors.CompressorInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory

class DecodedPathNode(override val parent: PathNode) : PathNode() {
    override val isFile: Boolean
        get() = !isDirectory
    override fun delete(): Boolean {
        return false
    }
    override val path: String
        get() = parent.path + "/" + name
    override val lastModified: Long
        get() = 0
    override val size: Long
        get() = -1
    override val name: String
        get() = FileManager.decodedName(parent.name)
    override val isDirectory: Boolean
        get() = false
    override val inputStream: InputStream?
        get() {
            var decodedStream: CompressorInputStream? = null

            val reader = CompressorStreamFactory()
            try {
                // First tries the archive type reported for the parent; any exception falls
                // through to the type-less open, and if that also fails the getter returns null
                // rather than throwing.
                decodedStream = reader.createCompressorInputStream(FileManager.getExtension(parent), BufferedInputStream(parent.inputStream))
            } catch (ignored: Exception) {
                // Fall back to detecting the archive type from the stream itself
                try {
                    decodedStream = reader.createCompressorInputStream(BufferedInputStream(parent.inputStream))
                } catch (ignoredAgain: Exception) {
                }
            }
            return decodedStream
        }
}
