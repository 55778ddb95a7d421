/*
 * Defines the abstract file-tree node: subclasses supply path, type, size, time, stream and
 * deletion, and this base derives the rest. Children come from archive or compressed-file listing
 * when the node is one; otherwise the list is empty unless a subclass overrides it. A node can be
 * copied into a read-only temp file, sorted with directories first by the file manager's current
 * sort key and order, and shown through a reused or new FileView. Equality, hash and text all use
 * the path string.
 */
package com.evretor.filemanager

import com.evretor.app.core.AppContext
import com.evretor.filemanager.archive.ArchiveFile
import com.evretor.tree.NodeView
import unnamed.CompressedFileChecker
import unnamed.JavaScope
import unnamed.NodeFilter
import java.io.File
import java.io.IOException
import java.io.InputStream

abstract class PathNode : JavaScope() {

    abstract val inputStream: InputStream?

    abstract val isDirectory: Boolean

    abstract val isFile: Boolean

    abstract override val parent: PathNode?

    abstract val path: String

    abstract val size: Long

    abstract val lastModified: Long

    abstract fun delete(): Boolean

    // Copies this node into a fresh read-only file inside a directory keyed by the node's path
    open val file: File get() {
        // The temp folder is named after the path's hash, so repeated reads of the same node land
        // in the same folder.
        val dir = File(AppContext.tmpPath, path.hashCode().toString() + "")
        dir.mkdirs()
        val f = File(dir, name)
        // Any earlier copy is deleted so the copy below starts fresh.
        if (f.exists()) {
            f.delete()
        }
        FileManager.copy(this, f)
        // The false second argument clears write permission for every user, not only the owner.
        f.setWritable(false, false)
        return f
    }

    fun isHidden(): Boolean {
        return name.startsWith(".")
    }

    /**
     * Directories are always openable. apk and qpk are refused before the archive checks, while
     * zip and jar pass without inspection. Regex.matches needs the whole extension to match, so
     * "zipx" falls through to the content checks.
     */
    val isOpenable: Boolean get() {
        if (isDirectory) return true
        val ext = FileManager.getExtension(this)
        if (Regex("apk|qpk").matches(ext)) return false
        if (Regex("zip|jar").matches(ext)) return true
        return (ArchiveFile.isArchive(this)
                || CompressedFileChecker.isCompressed(this))
    }

    /**
     * The archive check comes first, so a node that passes both checks is listed as an archive.
     */
    override val children: List<PathNode> get() = when {
        ArchiveFile.isArchive(this) -> ArchiveFile.listTopLevel(this)
        CompressedFileChecker.isCompressed(this) -> CompressedFileChecker.listChildren(this)
        else -> mutableListOf<PathNode>()
    }

    open fun addDirectory(name: String): PathNode? {
        return null
    }

    @Throws(IOException::class)
    open fun addFile(name: String): PathNode? {
        return null
    }

    open fun exists(): Boolean {
        return isFile || isDirectory
    }

    /**
     * Listing is not incremental: the listener gets 100 once, after every child has been
     * collected.
     */
    fun getChildren(listener: OnProgressListener): List<PathNode> {
        val result: List<PathNode> = getChildren()
        listener.onProgress(100)
        return result
    }

    /**
     * Without a filter this returns the children list as built; with one it copies the accepted
     * nodes into a new list, keeping their order.
     */
    fun getChildren(filter: NodeFilter? = null): List<PathNode> {
        if (filter == null) return children
        val results: MutableList<PathNode> = ArrayList()
        for (node in getChildren()) {
            if (filter.accept(node)) results.add(node)
        }
        return results
    }

    /**
     * Rebuilds the child list on every call and returns the first node with that exact name, or
     * null.
     */
    fun getChild(name: String): PathNode? {
        for (child in getChildren()) {
            if (child.name == name) return child
        }
        return null
    }

    override fun hasChildren(): Boolean {
        return getChildren().isNotEmpty()
    }

    fun hasChild(name: String): Boolean {
        for (child in getChildren()) {
            if (child.name == name) return true
        }
        return false
    }

    val fileExtension: String
        get() = FileManager.getExtension(this)

    /**
     * Opaque yellow for directories, 0 for everything else.
     */
    override val iconColor: Int get() {
        return if (isDirectory) 0xFFFFDC00.toInt() else 0
    }

    /**
     * An old FileView is reused by rebinding its node; any other old view is replaced.
     */
    override fun asView(appContext: AppContext, oldView: NodeView?): NodeView {
        return if (oldView is FileView) oldView.apply { node = (this@PathNode) }
        else FileView(appContext, this)
    }

    override fun compareTo(n: JavaScope): Int {
        if (n !is PathNode) return super.compareTo(n)

        // These early returns bypass the order flip at the end, so directories stay ahead of files
        // even in descending order. Past them both nodes share a type, so in Type and Size mode n
        // being a directory means both are, and their names decide.
        if (isDirectory && (n.isDirectory == false)) return -1
        if ((isDirectory == false) && n.isDirectory) return 1

        val result = when (FileManager.SORT_BY) {
            "Name" -> String.CASE_INSENSITIVE_ORDER.compare(this.name, n.name)
            "Type" -> {
                if (n.isDirectory) {
                    String.CASE_INSENSITIVE_ORDER.compare(this.name, n.name)
                } else {
                    var result = String.CASE_INSENSITIVE_ORDER.compare(this.fileExtension, n.fileExtension)
                    if (result == 0) result = String.CASE_INSENSITIVE_ORDER.compare(this.name, n.name)
                    result
                }
            }
            "Size" -> {
                if (n.isDirectory) String.CASE_INSENSITIVE_ORDER.compare(this.name, n.name)
                else (if (this.size < n.size) -1 else if (this.size == n.size) 0 else 1)
            }
            "Time" -> {
                (if (this.lastModified < n.lastModified) -1 else if (this.lastModified == n.lastModified) 0 else 1)
            }
            else -> throw UnsupportedOperationException("Can't sort by \"${FileManager.SORT_BY}\"")
        }
        // Any order string other than "Ascending" reverses the result, e.g. a Name result of -1
        // becomes 1.
        return if (FileManager.SORT_ORDER != "Ascending") -result else result
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        // Matching is by exact path string, so two spellings of the same location are not equal.
        if (other is PathNode) return path == other.path
        if (other is File) return path == other.path
        return false
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    override fun toString(): String {
        return path
    }

    companion object {
        /**
         * Always builds a FileNode from the string.
         */
        fun fromPath(path: String): PathNode {
            return FileNode(path)
        }
    }
}
