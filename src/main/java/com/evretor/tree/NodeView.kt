/*
 * Wraps an optional content view in a frame and carries the node it stands for; click listeners
 * receive this view and read its node, which throws if no node was ever set.
 */
package com.evretor.tree

import android.content.Context
import android.view.View
import android.widget.FrameLayout

open class NodeView(context: Context, view: View? = null) : FrameLayout(context) {
    private var nodeRef: unnamed.JavaScope? = null

    open var node: unnamed.JavaScope
        get() = nodeRef!!
        set(value) {
            nodeRef = value
        }

    interface OnNodeClickListener {
        fun onNodeClick(nodeview: NodeView)
    }

    interface OnNodeLongClickListener {
        fun onNodeLongClick(nodeview: NodeView)
    }

    init {
        if (view != null) {
            addView(view)
        }
    }

}

// Function forms callers use
fun NodeView.setNode(node: unnamed.JavaScope) {
    this.node = node
}

fun NodeView.getNode(): unnamed.JavaScope = node
