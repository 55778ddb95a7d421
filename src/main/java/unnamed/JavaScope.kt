/*
 * Base node for a tree of named scopes. Subclasses supply the name, parent and children and build
 * a NodeView. addChild throws unless overridden, and the icon color defaults to black.
 */
package unnamed

import android.graphics.Color

import com.evretor.app.core.AppContext
import com.evretor.tree.NodeView

abstract class JavaScope : Comparable<JavaScope> {
    abstract val name: String
    abstract val parent: JavaScope?

    abstract fun hasChildren(): Boolean
    abstract val children: Collection<JavaScope>

    open fun addChild(node: JavaScope) {
        throw UnsupportedOperationException()
    }

    open val iconColor: Int get() = Color.BLACK


    abstract fun asView(appContext: AppContext, view: NodeView? = null): NodeView

    /**
     * Nodes sort by name ignoring case, so names differing only in case compare as 0.
     */
    override fun compareTo(node: JavaScope): Int {
        return String.CASE_INSENSITIVE_ORDER.compare(name, node.name)
    }
}

// Other name callers use
typealias TreeNode = JavaScope
