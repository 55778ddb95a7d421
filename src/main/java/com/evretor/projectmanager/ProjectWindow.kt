/*
 * Shows a file tree in a window titled after its root's name; setRoot requires a non-null root and
 * sets the title before storing it.
 */
package com.evretor.projectmanager

import com.evretor.filemanager.TreeFileWindow
import java.io.File

class ProjectWindow : TreeFileWindow() {

    override fun getRoot(): File? {
        return super.getRoot()
    }

    override fun setRoot(root: File?) {
        title = root!!.name
        super.setRoot(root)
    }

    companion object {

        private const val serialVersionUID = 0L
    }

}
