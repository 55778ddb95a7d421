/*
 * Presents a java.io.File as a PathNode, answering each property by asking the file system again
 * on every read rather than caching it. Children and parents are built as new FileNode objects on
 * each access, so two reads yield equal paths but distinct objects. Size and recursive deletion
 * are handed to FileManager, while creating, deleting and renaming act on disk at once.
 */
package com.evretor.filemanager

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable

class FileNode : PathNode, Serializable {

    override val file: File

    val isExecutable: Boolean
        get() = file.canExecute()

    val exists: Boolean
        get() = file.exists()

    override val isDirectory: Boolean
        get() = file.isDirectory

    override val isFile: Boolean
        get() = file.isFile

    val isReadable: Boolean
        get() = file.canRead()

    val isWritable: Boolean
        get() = file.canWrite()

    /**
     * Builds the full child list to decide, so on a directory it lists the directory on every
     * call.
     */
    override fun hasChildren(): Boolean = children.isNotEmpty()

    // Opaque black for the root path, the default colour otherwise.
    override val iconColor: Int
        get() = if (path == FileManager.getRootPath()) -16777216 else super.iconColor

    override val path: String
        get() = file.path

    override val lastModified: Long
        get() = file.lastModified()

    override val name: String
        get() = file.name

    override val size: Long
        get() = FileManager.getSize(file)

    // An explicitly set parent wins over the one derived from the file system.
    override var parent: PathNode? = null
        get() {
            if (field != null) return field
            val parentFile = file.parentFile
            return if (parentFile != null) {
                // Without an explicit parent, every read creates a new node for the parent path,
                // and a file-system root gives null.
                FileNode(parentFile)
            } else null

        }

    override val children: List<PathNode>
        get() {
            if (isDirectory) {
                // listFiles returns null for an unreadable directory or an I/O error, which
                // becomes an empty list instead of an exception.
                val files = file.listFiles()
                return if (files != null) {
                    files.mapTo(ArrayList<PathNode>(files.size)) { FileNode(it) }
                } else {
                    emptyList()
                }
            }

            // Plain files and missing paths fall back to the PathNode default.
            return super.children
        }

    override val inputStream: InputStream?
        get() {
            try {
                return FileInputStream(file)
            } catch (e: Exception) {
                // A failed open, such as a missing file, a directory or no permission, is only
                // printed, so callers must handle null and close any stream they get.
                e.printStackTrace()
            }

            return null
        }

    constructor(path: String) : this(File(path))

    constructor(file: File) {
        this.file = file
    }

    @Throws(IOException::class)
    override fun addFile(name: String): PathNode? {
        val f = File(file, name)
        // createNewFile returns false when the name already exists, so a duplicate yields null,
        // while I/O errors still throw.
        return if (f.createNewFile()) {
            FileNode(f)
        } else null
    }

    override fun addDirectory(name: String): PathNode? {
        val f = File(file, name)
        // mkdir creates only the last level and returns false if it exists or its parent is
        // missing.
        return if (f.mkdir()) {
            FileNode(f)
        } else null
    }

    override fun delete(): Boolean {
        return FileManager.deleteRecursively(file)
    }

    /**
     * This node keeps pointing at the old path after a successful rename.
     */
    fun renameTo(newFile: File): Boolean {
        return file.renameTo(newFile)
    }

    companion object {
        private val serialVersionUID = 3L
    }
}
