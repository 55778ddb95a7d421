/*
 * Lays out a tree as one vertical column of ChildView rows, scrollable both vertically and
 * horizontally. Expanding a row inserts its sorted children right under it, and collapsing removes
 * them again. Two maps tie this together: childViews finds the row for a node, and childNodes
 * remembers which children an expanded node inserted, so collapse knows what to take out. Sorting
 * uses the comparator if one was set, and the nodes' natural order otherwise; taps are forwarded
 * to the node listeners.
 */
package com.evretor.tree

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.evretor.app.core.AppContext
import java.util.Collections

/**
 * A scrollable tree of expandable node views.
 */
class TreeView(var appContext: AppContext) : ScrollView(appContext.context), View.OnClickListener, View.OnLongClickListener {
    private val container: LinearLayout
    /**
     * Row shown for each node, keyed by node.
     */
    private val childViews: HashMap<unnamed.JavaScope, ChildView> = HashMap<unnamed.JavaScope, ChildView>()
    /**
     * Children inserted by expand, keyed by parent; an entry exists only while that parent is
     * expanded.
     */
    private val childNodes: HashMap<unnamed.JavaScope, Collection<unnamed.JavaScope>> = HashMap<unnamed.JavaScope, Collection<unnamed.JavaScope>>()
	private var roots: ArrayList<unnamed.JavaScope>? = null
	private var comparator: Comparator<out unnamed.JavaScope>? = null

	private var nodeClickListener: NodeView.OnNodeClickListener? = null
	private var nodeLongClickListener: NodeView.OnNodeLongClickListener? = null

    init {
        isFillViewport = true

        val scroller = HorizontalScrollView(context)
        scroller.setFillViewport(true)
        addView(scroller)

        container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        scroller.addView(container)
    }

    fun setComparator(comparator: Comparator<out unnamed.JavaScope>) {
        this.comparator = comparator
    }

    /**
     * Sorts a copy of the input, then rebuilds the column with one row per root. A lone root is
     * expanded at once, so its children show without a tap.
     */
    fun setRoots(nodes: Collection<unnamed.JavaScope>) {
        roots = ArrayList(nodes)
        if (comparator == null) {
            Collections.sort(roots!!)
        } else {
            Collections.sort(roots!!, comparator as Comparator<in unnamed.JavaScope>)
        }

        container.removeAllViews()
        var i = 0

        val n = roots!!.size
        while (i < n) {
            val root = roots!!.get(i)
            val v = ChildView(this, root)
            childViews.put(root, v)
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
            container.addView(v)
            if (n == 1) {
                v.expand()
            }
            ++i
        }
    }

    fun expand(v: ChildView) {
        val node = v.node
        val c = node.children
        val nodes = ArrayList<unnamed.JavaScope>()
        nodes.addAll(c)

        if (comparator == null) {
            Collections.sort(nodes)
        } else {
            Collections.sort(nodes, comparator as Comparator<in unnamed.JavaScope>)
        }

        // The unsorted collection is stored, since collapse only needs to know which children to
        // remove, not their order.
        childNodes.put(node, c)
        // Children go directly after the parent's row, each after the previous one. Example: a
        // parent at index 2 with three children fills 3, 4 and 5 and pushes later rows down.
        var nodeIndex = container.indexOfChild(v) + 1

        for (child in nodes) {
            val childView = ChildView(this, child)
            childViews.put(child, childView)

            childView.setOnClickListener(this)
            childView.setOnLongClickListener(this)
            // Sets each child's nesting one above its parent's.
            childView.nesting = v.nesting + 1
            container.addView(childView, nodeIndex)
            nodeIndex++
        }
    }

    fun collapse(v: ChildView) {
        val node = v.node
        // A node that was never expanded has no entry, so collapsing it does nothing.
        val nodes: Collection<unnamed.JavaScope> = childNodes!!.get(node) ?: return
        for (child in nodes) {
            val childView = childViews!!.get(child)
            // Children whose row is already gone are skipped.
            if (childView !is ChildView) {
                continue
            }
            // Collapses the child first so its own descendants are removed before its row is.
            childView.collapse()
            childViews.remove(child)
            container.removeView(childView)
        }

        childNodes.remove(node)
    }

    /**
     * Sets the node click listener for this tree.
     *
     * @param cl   The node click listener
     */
    fun setOnNodeClickListener(cl: NodeView.OnNodeClickListener) {
        nodeClickListener = cl
    }

    /**
     * Sets the node long click listener for this tree.
     *
     * @param cl   The node long click listener
     */
    fun setOnNodeLongClickListener(cl: NodeView.OnNodeLongClickListener) {
        nodeLongClickListener = cl
    }

    override fun onClick(v: View) {
        if (nodeClickListener == null) {
            return
        }
        nodeClickListener!!.onNodeClick(v as ChildView)
    }

    /**
     * Always consumes the long press, whether or not a listener is set.
     */
    override fun onLongClick(v: View): Boolean {
        if (nodeLongClickListener == null) {
            return true
        }
        nodeLongClickListener!!.onNodeLongClick(v as ChildView)
        return true
    }
}
