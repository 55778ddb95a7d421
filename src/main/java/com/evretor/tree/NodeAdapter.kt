/*
 * Backs a ListView with the children of one current node, loading them on a background future and
 * publishing them on the main thread. open switches the current node and loads its children, while
 * refresh reloads the current node. Both cancel any unfinished load and fire a loading listener if
 * results take over 500 ms. The loading and refreshing flags coordinate these threads, and a set
 * of selected nodes drives row highlighting.
 */
package com.evretor.tree

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import unnamed.DimensionUtils
import unnamed.EmptyNode
import unnamed.JavaScope
import unnamed.NodeFilter
import unnamed.NodeUtils
import unnamed.ToastUtils
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

open class NodeAdapter(nodeList: NodeList) : BaseAdapter() {
	/**
	 * Starts as an EmptyNode and is replaced by open or clearNodes; its parent supplies the
	 * optional header row.
	 */
	var currentNode: JavaScope = EmptyNode()
		private set

	val currentParent: JavaScope?
		get() = currentNode.parent

	private val listView: ListView
	private var loadingFuture: Future<Unit>? = null

	private var comparator: Comparator<JavaScope> = NodeComparator

	val appContext: AppContext = nodeList.appContext

	var nodeFilter: NodeFilter? = null

	var nodeLoadingListener: OnNodeLoadingListener? = null
	var nodeOpenedListener: OnNodeOpenedListener? = null
	var openFailedListener: OnOpenFailedListener? = null
	private var loading = false
	private var refreshing = false

	init {
		listView = nodeList.listView
	}

	override fun getItem(position: Int): Any {
		return getNodeAt(position)
	}

	/**
	 * Ids are row positions, so they shift whenever children change.
	 */
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		return getNodeView(position, convertView, parent)
	}

	fun getNodeView(position: Int, convertView: View?, parent: ViewGroup?): NodeView {
		return bindView(position, convertView as NodeView?, parent)
	}

	open fun bindView(position: Int, convertView: NodeView?, parent: ViewGroup?): NodeView {
		val node = getNodeAt(position)
		// The background is reset on every bind because asView may hand back the recycled
		// convertView still carrying another node's highlight.
		val nodeView = node.asView(appContext, convertView)

		nodeView.setNode(node)

		// Highlight the node if it is selected
		if (selectedNodes.contains(node)) {
			nodeView.setBackgroundResource(android.R.color.holo_blue_light)
		} else {
			nodeView.setBackgroundResource(R.drawable.state_selector)
		}

		return nodeView
	}

	open val headerNode: JavaScope? = null

	open fun getNodeAt(index: Int): JavaScope {
		// With a header, position 0 is the current node's parent and children shift down one. For
		// example, position 3 reads children[2], and getCount adds one for that row.
		return if (headerNode != null) {
			if (index == 0) {
				currentParent!!
			} else {
				children[index - 1]
			}
		} else {
			children[index]
		}
	}

	override fun getCount(): Int {
		return if (headerNode != null) {
			children.size + 1
		} else {
			children.size
		}
	}

	protected open val children = ArrayList<JavaScope>()

	fun indexOfNode(node: JavaScope): Int {
		return if (headerNode == null) {
			children.indexOf(node)
		} else if (headerNode == node) {
			0
		} else {
			// indexOf's -1 becomes 0 after the shift, so a zero here means not found and is turned
			// back into -1; a match at children[1] yields 2.
			val index = children.indexOf(node) + 1

			if (index == 0) {
				-1
			} else index
		}
	}

	val selectedNodes: HashSet<JavaScope> = HashSet()

	open fun selectNode(node: JavaScope) {
		// The header node can't be selected
		if (headerNode != null && indexOfNode(node) == 0) {
			return
		}

		// If the node is already selected, return
		if (selectedNodes.contains(node)) {
			return
		}

		// Selection is kept by node, not position, so it survives scrolling; bindView reapplies
		// the highlight to rows drawn later.
		selectedNodes.add(node)

		// Mark this node as selected
		val view = findViewForNode(node)
		view?.setBackgroundResource(android.R.color.holo_blue_light)
	}

	fun deselectNode(node: JavaScope) {
		selectedNodes.remove(node)

		// Remove the blue highlight
		val view = findViewForNode(node)
		view?.setBackgroundResource(R.drawable.state_selector)
	}

	fun hasSelection(): Boolean {
		return !selectedNodes.isEmpty()
	}

	fun isSelected(node: JavaScope): Boolean {
		return selectedNodes.contains(node)
	}

	fun findViewForNode(node: JavaScope): View? {
		// Each view that getChildViews returns is cast to NodeView and matched by node. Null means
		// none of them shows the node, and the highlight then waits for bindView.
		for (nodeView in ToastUtils.getChildViews(listView).map { it as NodeView }) {
			if (nodeView.node == node) {
				return nodeView
			}
		}

		return null
	}
	fun open(node: JavaScope) {
			// loading is set while a background load writes into children on the main thread, so a
			// new open is reposted instead of clearing children mid-update.
			if (loading) {
	            AppContext.post {
	                open(node)
	            }
	            return
	        }

	        // If any loading is in progress, cancel it
	        if (isLoadingInProgress) {
	            // cancel(true) interrupts the worker, which loadChildren notices through
	            // Thread.interrupted after fetching.
	            loadingFuture!!.cancel(true)
	        }
	
	        currentNode = node
	        // Clearing before the load starts empties the list at once, so the old node's rows
	        // never show under the new current node.
	        children.clear()
	        notifyDataSetChanged()
	
	        val future = AppContext.submit { loadChildren(node) }
	        loadingFuture = future
	
	        // The indicator fires only if this same future is still running 500 ms later, so quick
	        // loads show no loading state.
	        AppContext.postDelayed(500) {
	            // The nodes haven't loaded yet and the delay has expired, show a loading indicator
	            if (!future.isDone)
	                callOnNodeLoadingListener(node)
	        }
	}

	private val isLoadingInProgress: Boolean
		get() = loadingFuture != null && !loadingFuture!!.isDone

	private fun loadChildren(node: JavaScope) {
			val newChildren = ArrayList<JavaScope>()
	
	        try {
	            // Fetching and sorting run off the main thread; any exception ends the load with a
	            // failure callback and leaves children empty.
	            newChildren += NodeUtils.getChildren(node, nodeFilter)
	            Collections.sort(newChildren, comparator)
	        } catch (e: Exception) {
	            e.printStackTrace()
	            callOnOpenFailedListener(node, e)
	
	            return
	        }
	
	
	        // Thread.interrupted also clears the flag, so a cancelled load reports an
	        // InterruptedException instead of publishing its children.
	        if (Thread.interrupted()) {
	            callOnOpenFailedListener(node, InterruptedException())
	
	            return
	        }

		    loading = true
			try {
				// runBlocking keeps this worker waiting until the main thread has appended the
				// children and notified the list; an interrupt during the wait is ignored.
				AppContext.runBlocking {
					children.addAll(newChildren)
					notifyDataSetChanged()
					callOnNodeOpenedListener(node)
					loading = false
				}
			} catch (e: InterruptedException) {
				// Do nothing
			}

	}

	fun refresh(onUi: Boolean = false) {
		// A call with onUi true is the one posted below, so it clears the pending mark and
		// proceeds; other calls return while a post is pending.
		if (onUi) {
			refreshing = false
		} else if (refreshing) {
			return
		}

		// The refresh has to run on the main thread, post it there only once
		if (!DimensionUtils.isOnMainThread()) {
			// The check and set happen under the adapter's lock, so several background callers
			// queue only one main-thread refresh.
			synchronized(this) {
				if (!refreshing) {
					refreshing = true
					AppContext.post { refresh(true) }
					return
				}
			}
			return
		}

		// If any loading is in progress, cancel it
		if (isLoadingInProgress) {
			loadingFuture!!.cancel(true)
		}

		val future = AppContext.submit { doRefreshInBackground() }
		loadingFuture = future

		AppContext.postDelayed(500) {
			// The nodes haven't loaded yet and the delay has expired, show a loading indicator
			if (!future.isDone)
				callOnNodeLoadingListener(currentNode)
		}
	}

	private fun doRefreshInBackground() {
		
			val newChildren = ArrayList<JavaScope>()
	
	        try {
	            // currentNode is read when the worker runs, so an open made in the meantime
	            // changes which node is reloaded.
	            newChildren += NodeUtils.getChildren(currentNode, nodeFilter)
	            Collections.sort(newChildren, comparator)
	        } catch (e: Exception) {
	            e.printStackTrace()
	            callOnOpenFailedListener(currentNode, e)
	
	            return
	        }
	
	
	        if (Thread.interrupted()) {
	            callOnOpenFailedListener(currentNode, InterruptedException())
	
	            return
	        }

		    loading = true
			try {
				AppContext.runBlocking {
					// Unlike open, the old rows stay visible during the fetch and are replaced in
					// one main-thread step.
					children.clear()
					children.addAll(newChildren)
					notifyDataSetChanged()
					callOnNodeOpenedListener(currentNode)
					loading = false
				}
			} catch (e: InterruptedException) {
				// Do nothing
			}

	}

	fun addChild(child: JavaScope) {
		children.add(child)
		notifyDataSetChanged()
	}

	fun clearNodes() {
		currentNode = EmptyNode()
		selectedNodes.clear()

		children.clear()
		notifyDataSetChanged()
	}

	private fun callOnNodeLoadingListener(node: JavaScope) {
		// Listeners are posted to the main thread and read when the post runs, so worker threads
		// can fire them and a listener set late still gets the event.
		AppContext.post { nodeLoadingListener?.onNodeLoading(node) }
	}

	private fun callOnNodeOpenedListener(node: JavaScope) {
		AppContext.post { nodeOpenedListener?.onNodeOpened(node) }
	}

	private fun callOnOpenFailedListener(node: JavaScope, e: Throwable) {
		AppContext.post { openFailedListener?.onOpenFailed(node, e) }
	}

	interface OnNodeLoadingListener {
		fun onNodeLoading(node: JavaScope)
	}

	interface OnNodeOpenedListener {
		fun onNodeOpened(node: JavaScope)
	}

	interface OnOpenFailedListener {
		fun onOpenFailed(node: JavaScope, error: Throwable)
	}
}
