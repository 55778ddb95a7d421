/*
 * Decides whether a node can be opened as a compressed file by trying to build a compressor input
 * stream from it. The first try uses the extension as a format hint, and the second lets the reader
 * detect the format. The stream is closed either way.
 */
package unnamed

import com.evretor.filemanager.FileManager
import com.evretor.filemanager.PathNode
import java.io.BufferedInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory

object CompressedFileChecker {

    fun isCompressed(node: PathNode): Boolean {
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
}
