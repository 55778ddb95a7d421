/*
 * Hosts a TreeView as the window's content and passes sorting and roots through to it. The view is
 * marked transient and rebuilt in init, while the comparator is kept as a field and reapplied to
 * each new view, which is why it must be Serializable. Node taps reach the empty listener methods
 * here, which subclasses can override.
 */
package com.evretor.tree

import com.evretor.app.ui.Window
import com.evretor.app.ui.setTitle
import java.io.Serializable

/**
 * Contains a TreeView
 */
open class TreeWindow : Window(), NodeView.OnNodeClickListener, NodeView.OnNodeLongClickListener {
    @Transient
    protected var treeView: TreeView? = null
    private var comparator: Comparator<out unnamed.JavaScope>? = null

    override fun onRestore() {
		// Do nothing
    }

    override fun init() {
        this.setTitle("Tree")
        treeView = TreeView(appContext)
        treeView!!.setOnNodeClickListener(this)
        treeView!!.setOnNodeLongClickListener(this)
        setContent(treeView!!)
        val comparator = this.comparator
		if (comparator != null){
            treeView!!.setComparator(comparator)
		}
    }

    /**
     * Sets the comparator for the tree when sorting it.
     *
     * @param comparator    The comparator, which must be serializable
     */
    fun setComparator(comparator: Comparator<out unnamed.JavaScope>) {
        // Rejected unless Serializable, because this field, unlike the transient treeView, stays
        // in the window's state. The tree view must already exist, since it is reached with !!.
        if (comparator !is Serializable) {
            throw IllegalArgumentException(comparator.javaClass.getSimpleName() + " is not Serializable")
        }
        this.comparator = comparator
        treeView!!.setComparator(comparator)
    }

    fun setRoots(nodes: Collection<unnamed.JavaScope>) {
        treeView!!.setRoots(nodes)
    }

    fun setRoot(root: unnamed.JavaScope) {
        val nodes = ArrayList<unnamed.JavaScope>()
        nodes.add(root)
        setRoots(nodes)
    }

    /**
     * Sets the root node to be shown and opens the window.
     *
     * @param root The node to show
     */
    fun open(root: unnamed.JavaScope) {
        setRoot(root)
        open()
    }

    override fun onNodeClick(nodeview: NodeView) {
    }

    override fun onNodeLongClick(nodeview: NodeView) {
    }

    companion object {
        private val serialVersionUID = 0L
    }
}
