/*
 * A tree row that wraps a node's own view in a holder, indents it with a spacer, and toggles
 * expansion through the owning TreeView. Clicks on the row and on its expand button both go to
 * onClick. onClick passes leaf clicks to an outside listener, then flips between expand and
 * collapse. A node must be set before the first click, since onClick reads it.
 */
package com.evretor.tree

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R
import unnamed.DimensionUtils
import unnamed.JavaScope

class ChildView(private val treeView: TreeView) : NodeView(treeView.context), View.OnClickListener {

    val appContext: AppContext = treeView.appContext

    private val expandButton: ImageButton
    private val nestingView: Space
    private val nodeViewHolder: FrameLayout

    private var clickListener: View.OnClickListener? = null

    private var expanded = false

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.childview, this)

        expandButton = findViewById(R.id.expand_button)
        expandButton.setOnClickListener(this)

        nestingView = findViewById(R.id.node_nesting)

        nodeViewHolder = findViewById(R.id.node_view_holder)

        // setOnClickListener is overridden below to store an outside listener, so the row
        // registers itself through super to keep onClick as the real handler.
        super.setOnClickListener(this)
    }

    constructor(treeView: TreeView, node: JavaScope) : this(treeView) {
        setNode(node)
    }

    override var node: JavaScope
        get() = super.node
        set(node) {
        super.node = node
        val nodeView = node.asView(appContext)
        nodeViewHolder.addView(nodeView)

        // INVISIBLE rather than GONE keeps the button's space, so leaf rows stay aligned with rows
        // that can expand.
        if (!node.hasChildren()) {
            expandButton.visibility = INVISIBLE
        }
    }

    override fun onClick(v: View) {
        // If this node does not have children and there is a listener, call the listener
        val clickListener = clickListener
        if (!node.hasChildren() && clickListener != null) {
            clickListener.onClick(this)
        }

        // The node was collapsed, expand it
        if (!expanded) {
            expand()

            // The node was expanded, collapse it
        } else {
            collapse()
        }
       
    }

    fun expand() {
        // TreeView is told first, then the icon and flag change; expanded is the only state
        // onClick consults when deciding which way to toggle.
        treeView.expand(this)
        expandButton.setImageResource(R.drawable.ic_expand_less_48dp)
        expanded = true
    }

    fun collapse() {
        treeView.collapse(this)
        expandButton.setImageResource(R.drawable.ic_expand_more_48dp)
        expanded = false
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {
        clickListener = onClickListener
    }

    var nesting = 0
        set(value) {
            // The stored value is a fixed 30dp base converted to pixels plus value, and the getter
            // returns that sum. For example, if dpToPx gives 60, setting 20 stores 80 and the
            // spacer becomes 80 wide with zero height.
            field = DimensionUtils.dpToPx(context, 30).toInt() + value
            nestingView.layoutParams = LinearLayout.LayoutParams(field, 0)
        }
}
