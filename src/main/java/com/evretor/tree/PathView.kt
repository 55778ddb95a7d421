/*
 * Draws the chain of nodes from the root down to a given node as a horizontal row of tappable
 * names and reports which one was tapped. setNode rebuilds the row from scratch on every call. It
 * adds one PathNodeView per ancestor, with an arrow after every name except the last. A tap passes
 * that view's node to the registered listener.
 */
package com.evretor.tree

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evretor.editor.java.R
import java.util.Stack

class PathView : FrameLayout, View.OnClickListener {
    private lateinit var scroller: HorizontalScrollView
    private lateinit var content: LinearLayout
    private var listener: OnNodeClickedListener? = null

    fun setOnNodeClickedListener(l: OnNodeClickedListener) {
        listener = l
    }

    /**
     * Both constructors inflate the same layout and look up the same two children, so scroller and
     * content are ready before setNode runs.
     */
    constructor(context: Context) : super(context) {
        this.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.pathview, this)
        scroller = findViewById(R.id.path_scroller) as HorizontalScrollView
        content = findViewById(R.id.path_content) as LinearLayout
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.pathview, this)
        scroller = findViewById(R.id.path_scroller) as HorizontalScrollView
        content = findViewById(R.id.path_content) as LinearLayout
    }

    fun setNode(node: unnamed.JavaScope) {
        content.removeAllViews()

        // Walking up the parents pushes the node first and the root last, so popping yields
        // root-first order. Example: c under b under a pushes c, b, a and then adds a, b, c, with
        // the arrow hidden on c.
        val stack = Stack<unnamed.JavaScope>()
        var n: unnamed.JavaScope? = node
        while (n != null) {
            stack.push(n)
            n = n.parent
        }

        // A node without a parent would show only itself, so the bar is hidden instead.
        if (stack.size == 1) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE
        while (!stack.isEmpty()) {
            val p = stack.pop()
            val v = PathView.PathNodeView(getContext(), p)
            v.setOnClickListener(this)
            if (stack.isEmpty()) {
                v.hideArrow()
            }
            content.addView(v)
        }
        // Posted so the scroll happens after the new children are measured, keeping the deepest
        // name in view.
        scroller.post(Runnable { scroller.fullScroll(View.FOCUS_RIGHT) })
    }

    override fun onClick(v: View) {
        val l = listener
        if (l != null) {
            // In this class only PathNodeViews are given this listener, so the cast holds.
            l.onNodeClicked((v as PathNodeView).node)
        }
    }

    class PathNodeView(context: Context, val node: unnamed.JavaScope) : FrameLayout(context) {
        private val nameView: TextView

        init {
            // Weight 1 shares spare row width evenly among the path entries.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f)

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.pathnodeview, this)
            nameView = findViewById(R.id.node_name) as TextView
            nameView.text = node.name

        }

        fun hideArrow() {
            val arrow = findViewById(R.id.arrow) as ImageView
            arrow.visibility = View.GONE
        }
    }

    interface OnNodeClickedListener {
        fun onNodeClicked(node: unnamed.JavaScope)
    }
}
