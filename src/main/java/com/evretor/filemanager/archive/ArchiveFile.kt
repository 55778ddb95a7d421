/*
 * Gives read-only access to an archive held by a PathNode using Commons Compress. Construction
 * opens the node's stream and picks a format, first by the name's extension and otherwise by
 * sniffing the content. It then records every entry header and closes the stream, so no entry data
 * is kept. openEntry reopens the archive from the start and advances until an entry name matches,
 * returning the positioned stream. The companion checks whether a node opens as an archive, and
 * lists its distinct top-level names as ArchiveNode children that share one ArchiveFile.
 */
package com.evretor.filemanager.archive

import com.evretor.filemanager.FileManager
import com.evretor.filemanager.PathNode
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import unnamed.ArchiveNode
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.HashSet

public class ArchiveFile(val node: PathNode) { // Read-only access to archive files

    private val entries = mutableListOf<ArchiveEntry>()

    init {
        var input = ArchiveStreamFactory()
        var archiveInputStream : ArchiveInputStream = try {
            // If the extension names no known format, or the content does not match it, the
            // factory throws. The catch then retries with auto-detection on a fresh stream from
            // the node. Auto-detection needs mark/reset, which BufferedInputStream supplies. If
            // both attempts fail, the result is null and leads to the IllegalArgumentException.
            input.createArchiveInputStream(FileManager.getExtensionFromName(node.name), BufferedInputStream(node.inputStream)) // Check if the format is known
        } catch(e:java.lang.Exception) {
            try {
                input.createArchiveInputStream(BufferedInputStream(node.inputStream)) // Check if the format is supported
            } catch(e: Exception){
                null
            }
        } ?: throw IllegalArgumentException("${node.path} is not an archive")

        while (true) {
            var entry = archiveInputStream.nextEntry
            if (entry != null)
                entries.add(entry)
            else break
        }
        archiveInputStream.close()
    }

    public fun getEntries():List<ArchiveEntry> = entries

    /**
     * Linear exact match on the stored name, such as "dir/a.txt"; with duplicate names the first
     * one read wins, and a miss gives null.
     */
    public fun findEntry(path: String): ArchiveEntry? {
        for (entry in entries) {
            if (entry.name == path) {
                return entry
            }
        }
        return null
    }

    public fun openEntry(entry:ArchiveEntry):InputStream? {
        var input = ArchiveStreamFactory()
        var archiveInputStream = try {
            input.createArchiveInputStream(FileManager.getExtensionFromName(node.name), BufferedInputStream(node.inputStream))
        } catch(e: Exception) {
            try {
                input.createArchiveInputStream(BufferedInputStream(node.inputStream))
            } catch(e: Exception){
                null
            }
        } ?: return null

        // Skips forward until the stream is positioned at the requested entry
        while (true) {
            // A name that never appears runs the stream out, so nextEntry returns null and the !!
            // throws NullPointerException.
            var currentEntry = archiveInputStream.nextEntry!!
            if (entry.name == currentEntry.name)
                // The archive stream itself is returned, so reads yield only this entry's bytes
                // and the caller must close it; null means the library cannot read this entry's
                // data.
                return if (archiveInputStream.canReadEntryData(currentEntry)) archiveInputStream else null
        }
    }

    public companion object {
        public fun isArchive(node: PathNode):Boolean {
            val input = ArchiveStreamFactory()
            var ignored : ArchiveInputStream
            val name = FileManager.getExtension(node)
            try {
                ignored = BufferedInputStream(node.inputStream).use { input.createArchiveInputStream(name, it) }
                ignored.close()
                return true
            } catch(e: Exception) {
                try {
                    ignored = BufferedInputStream(node.inputStream).use { input.createArchiveInputStream(it) }
                    ignored.close()
                    return true
                } catch(e: Exception){
                    return false
                }
            }
        }

        public fun listTopLevel(node: PathNode): List<PathNode> {
            val file = ArchiveFile(node)

            val list = mutableListOf<PathNode>()
            val names = HashSet<String>()

            for (entry in file.entries) {
                var name = entry.name
                // Keeps the first path segment: "docs/readme.txt" becomes "docs" and "a.txt"
                // stays. The set merges "docs/x" and "docs/y" into one name, so the list order
                // follows the HashSet.
                if (name.indexOf("/") != -1) name = name.substring(0, name.indexOf('/'))
                names.add(name)
            }

            for (name in names) {
                list.add(ArchiveNode(name, file, null))
            }

            return list
        }
    }
}
