/*
 * Shows a directory as a tree in a window and opens clicked files through the FileManager service.
 * The root File is kept in a field so init can rebuild the tree root from it, and setting the root
 * also replaces the tree's root node with a FileNode.
 */
package com.evretor.filemanager

import com.evretor.editor.java.R
import com.evretor.tree.NodeView
import com.evretor.tree.TreeWindow
import com.evretor.app.ui.setIcon
import com.evretor.app.ui.setTitle
import java.io.File

open class TreeFileWindow : TreeWindow() {

    private var root: File? = null

    override fun init() {
        super.init()
        setIcon(R.drawable.ic_folder_48dp)
        setTitle("File manager")
        // Reapplies a root that was set before init, so the tree gets its node once the window is
        // set up.
        if (getRoot() != null) {
            setRoot(getRoot())
        }
    }

    fun open(file: File) {
        setRoot(file)
        open()
    }

    open fun getRoot(): File? {
        return root
    }

    open fun setRoot(root: File?) {
        this.root = root
        // A null root throws here, after the field has already been updated.
        setRoot(FileNode(root!!))
    }

    /**
     * After deserialization only the icon is set again; the title and root node are not reapplied
     * here.
     */
    internal override fun onDeserialize() {
        setIcon(R.drawable.ic_folder_48dp)
    }

    /**
     * Directory clicks do nothing. A file is opened through the read-only temp copy from
     * PathNode.file, not through the node's own path.
     */
    override fun onNodeClick(view: NodeView) {
        val node = view.node as PathNode
        if (node.isFile) {
            val f = node.file
            appContext.getService(FileManager::class.java).openFile(f)
            return
        }
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
