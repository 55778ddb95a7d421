/*
 * Shows one level of a node tree as a list, with a breadcrumb path above it and a count of
 * selected nodes, and lets the user move through the tree. Opening a node always goes through
 * openNode. openNode records the current node in history, clears the list and hands the new node
 * to the NodeAdapter. The adapter's callbacks then drive the progress bar, the swipe indicator and
 * the scroll back to the row the user came from. The adapter must be assigned before anything
 * reads currentNode or the other adapter-backed members. Row clicks go to the optional node
 * listeners, and path clicks reopen the tapped ancestor.
 */
package com.evretor.tree

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import com.evretor.filemanager.FileView
import unnamed.EmptyNode
import unnamed.NodeFilter
import java.util.Stack

open class NodeList(val window: Window) : FrameLayout(window.context),
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NodeAdapter.OnNodeLoadingListener, NodeAdapter.OnNodeOpenedListener, NodeAdapter.OnOpenFailedListener, PathView.OnNodeClickedListener {
    /**
     * Applied to the adapter again on every openNode, so a change takes effect on the next node
     * opened, not on the one already shown.
     */
    var filter: NodeFilter? = null
    /**
     * Nodes left behind by openNode, newest on top; goBack pops from it.
     */
    val history: Stack<unnamed.JavaScope>

    val appContext: AppContext
    private val pathView: PathView
    val listView: ListView
    protected val selectionsView: TextView
    private val swipeRefreshLayout: SwipeRefreshLayout
    @set:JvmName("onNodeClickListener_")
    var onNodeClickListener: NodeView.OnNodeClickListener? = null
    @set:JvmName("onNodeLongClickListener_")
    var onNodeLongClickListener: NodeView.OnNodeLongClickListener? = null

    /**
     * Node that was shown before the latest openNode; restorePendingNode uses it once the new
     * listing arrives, then clears it.
     */
    private var pendingNode: unnamed.JavaScope? = null
	private var adapterRef: NodeAdapter? = null

    /**
     * Reading this before a value is set throws, because the getter applies !! to adapterRef.
     * Setting it registers this list for the adapter's loading, opened and failure callbacks and
     * installs the adapter on the ListView.
     */
    protected var adapter: NodeAdapter
        get() = adapterRef!!
        set(adapter) {
            adapterRef = adapter
            adapter.nodeLoadingListener = this
            adapter.nodeOpenedListener = this
            adapter.openFailedListener = this
            listView.adapter = adapter
        }

    open val currentNode: unnamed.JavaScope
        get() = adapter.currentNode

    init {
        history = Stack<unnamed.JavaScope>()
        appContext = window.appContext
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.filelist, this)

        pathView = findViewById<PathView>(R.id.file_path)
        pathView.setOnNodeClickedListener(this)

        listView = findViewById<ListView>(R.id.file_list)
        listView.setOnItemClickListener(this)
        listView.setOnItemLongClickListener(this)

        selectionsView = findViewById<TextView>(R.id.file_selections)

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swiperefreshlayout)

        // A pull reloads the current node; the indicator is switched off again in onNodeOpened or
        // onOpenFailed.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
				this@NodeList.refresh()
            }
        })
    }

    val backNode: unnamed.JavaScope?
        get() = adapter.headerNode

    open val selectedNodes: Collection<unnamed.JavaScope>
        get() = adapter.selectedNodes

    fun getSelectedNodesSize(): Int {
        return adapter.selectedNodes.size
    }

    fun isAllSelected(): Boolean {
        // Also true when the list is empty, since all over an empty range is true.
        return (0 until adapter.getCount()).all { adapter.isSelected(adapter.getNodeAt(it)) }
    }

    /**
     * Order matters here: pendingNode and the history push in clearNodes must read
     * currentNode before the adapter switches to the new node.
     */
    open fun openNode(node: unnamed.JavaScope) {
        pendingNode = currentNode
        clearNodes()
        adapter.nodeFilter = filter
        adapter.open(node)
        pathView.setNode(node)
    }

    override fun onNodeLoading(node: unnamed.JavaScope) {
        window.enableProgressBar(true)
    }

    override fun onNodeOpened(node: unnamed.JavaScope) {
        swipeRefreshLayout.setRefreshing(false)
        window.enableProgressBar(false)
        restorePendingNode()
    }

    override fun onOpenFailed(node: unnamed.JavaScope, e: Throwable) {
        swipeRefreshLayout.setRefreshing(false)
        window.enableProgressBar(false)
    }

    // Scrolls to the entry that leads back to the previously opened node
    private fun restorePendingNode() {
        if (pendingNode == null) {
            return
        }
        // Walks up from the old node until it reaches the ancestor whose parent is the new current
        // node, which is the row that leads back. Example: going from a/b/c to a, c's parent b is
        // not a, then b's parent is a, so b's row is centered. If the root is reached first,
        // nothing scrolls.
        var child: unnamed.JavaScope? = pendingNode
        var parent: unnamed.JavaScope?
        while (true) {
            parent = child!!.parent
            if (parent == null) {
                break
            }
            if (parent == currentNode) {
                centerOnPosition(adapter.indexOfNode(child))
                break
            }
            child = parent!!
        }
        pendingNode = null
    }

    fun centerOnPosition(position: Int) {
        // Posted so it runs after the list has laid out its rows. Visible rows are estimated as
        // list height divided by one row's height, and selection is set half that many rows
        // earlier. Example: a 1000 px list with 100 px rows shows 10, so position 25 selects 20
        // and leaves 25 mid-screen. Results below 0 are clamped to 0.
        listView.post(object : Runnable {
            override fun run() {
                val first = listView.firstVisiblePosition
                val firstView = listView.getChildAt(first)
                var fileView = firstView as? FileView
                // With no FileView row to measure there is nothing to center on.
                if (fileView == null) {
                    return
                }
                var offset = position - listView.height / fileView.height / 2
                if (offset < 0) {
                    offset = 0
                }
                listView.setSelection(offset)
            }
        })
    }

    /**
     * openNode pushes the node being left, so after reopening the popped node that extra entry is
     * popped again. Example: with history [A, B] while showing C, B is popped and opened, C is
     * pushed to give [A, C], then C is popped, leaving [A]. Entries equal to the current node are
     * skipped by recursing, and null means history ran out.
     */
    fun goBack(): unnamed.JavaScope? {
        if (history.isEmpty()) {
            return null
        }
        val node = history.pop()
        if (node == currentNode) {
            return goBack()
        }
        openNode(node)
        if (!history.isEmpty()) {
            history.pop()
        }
        return node
    }

    fun clearNodes() {
        // An EmptyNode is not recorded here, so going back does not return to it.
        if (currentNode !is EmptyNode) {
            history.push(currentNode)
        }
        pathView.setVisibility(View.GONE)
        selectionsView.setVisibility(View.GONE)
        adapter.clearNodes()
    }

    /**
     * Unlike selectNode, this passes the node to adapter.addChild and leaves the selections text
     * alone.
     */
    fun addNode(node: unnamed.JavaScope) {
        adapter.addChild(node)
    }

    fun selectNode(node: unnamed.JavaScope) {
        adapter.selectNode(node)
        updateSelectionsView()
    }

    fun deselectNode(node: unnamed.JavaScope) {
        adapter.deselectNode(node)
        // With nothing left selected the text is hidden with GONE rather than left as blank space.
        if (adapter.hasSelection())
            updateSelectionsView()
        else
            selectionsView.setVisibility(View.GONE)
    }

    fun selectAll() {
        // Each selectNode refreshes the selections text, so it is rewritten once per row.
        for (i in 0 until adapter.getCount()) {
            selectNode(adapter.getNodeAt(i))
        }
    }

    fun deselectAll() {
        // Iterates a copy, so the loop does not depend on what deselectNode does to the adapter's
        // selection collection.
        val it = ArrayList(adapter.selectedNodes).iterator()
        while (it.hasNext()) {
            deselectNode(it.next())
        }
    }

    fun isSelected(node: unnamed.JavaScope): Boolean {
        return adapter.isSelected(node)
    }

    /**
     * Shows, for example, "3 nodes selected". With no selection the view becomes INVISIBLE and
     * keeps its space, unlike the GONE used by deselectNode and clearNodes.
     */
    protected open fun updateSelectionsView() {
        if (!selectedNodes.isEmpty()) {
            selectionsView.setVisibility(View.VISIBLE)
            selectionsView.setText(selectedNodes.size.toString() + " nodes selected")
            return
        }
        selectionsView.setVisibility(View.INVISIBLE)
    }

    fun refresh() {
        adapter.refresh()
    }

    fun setOnNodeClickListener(listener: NodeView.OnNodeClickListener?) {
        onNodeClickListener = listener
    }

    fun setOnNodeLongClickListener(listener: NodeView.OnNodeLongClickListener?) {
        onNodeLongClickListener = listener
    }

    override fun onNodeClicked(node: unnamed.JavaScope) {
        openNode(node)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		val onNodeClickListener: NodeView.OnNodeClickListener? = this.onNodeClickListener
        if (onNodeClickListener != null) {
            // List rows must be NodeView instances, because the clicked view is cast before it is
            // passed on.
            onNodeClickListener.onNodeClick(view as NodeView)
        }
    }

    /**
     * Consumes the long press only when a listener is set; returning false otherwise tells the
     * list it was not handled.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
		val onNodeLongClickListener: NodeView.OnNodeLongClickListener? = this.onNodeLongClickListener
        if (onNodeLongClickListener != null) {
            onNodeLongClickListener.onNodeLongClick(view as NodeView)
            return true
        }
        return false
    }
}
