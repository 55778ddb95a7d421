/*
 * Decides whether a node can be opened as an archive by trying to build an archive input stream
 * from it. The first try uses the extension as a format hint, and the second lets the reader
 * detect the format. The stream is closed either way.
 */
package unnamed

import com.evretor.filemanager.FileManager
import com.evretor.filemanager.PathNode
import java.io.BufferedInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory

object ArchiveChecker {

    fun isArchive(node: PathNode): Boolean {
        val reader = CompressorStreamFactory();
        val extension = FileManager.getExtension(node);

        try {
            BufferedInputStream(node.inputStream).use { reader.createCompressorInputStream(extension, it).close() };
            return true;
        } catch (ex: Exception) {
            try {
                // Opens a fresh input stream, so whatever the first attempt read does not affect
                // this one.
                BufferedInputStream(node.inputStream).use { reader.createCompressorInputStream(it).close() };
                return true;

            } catch (ex: Exception) {
                return false;
            }
        }
    }

    fun listChildren(node: PathNode): List<PathNode> = ArrayList<PathNode>().apply { add(DecodedPathNode(node)) };

    // Other names callers use
    fun isZip(node: PathNode): Boolean = isArchive(node)

    fun listZipChildren(node: PathNode): List<PathNode> = listChildren(node)
}

// Other name callers use
typealias ZipSupport = ArchiveChecker
