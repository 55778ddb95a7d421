/*
 * Leaf JavaScope with no parent and no children, named "Empty". asView always throws
 * UnsupportedOperationException, so this node cannot be rendered.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.tree.NodeView

class EmptyNode : JavaScope() {
    override fun hasChildren(): Boolean = false
    override val parent: JavaScope? get() = null
    override val name: String get() = "Empty"
    override val children: List<JavaScope> get() = emptyList()
    override fun asView(appContext: AppContext, view: NodeView?): NodeView
            = throw UnsupportedOperationException()
}
