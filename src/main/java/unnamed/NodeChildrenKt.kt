/*
 * Filters a node's children with an optional NodeFilter. A null predicate returns getChildren()
 * as is; otherwise a new ArrayList holds the accepted children in their original order.
 */
package unnamed

import java.util.ArrayList

fun JavaScope.getChildren(predicate: NodeFilter? = null): Collection<JavaScope> {
    return collectFiltered(this, predicate)
}

private fun collectFiltered(
        node: JavaScope,
        predicate: NodeFilter? = null
): Collection<JavaScope> {
    return if (predicate == null)
        node.children
    else
        node.children.filterTo(ArrayList()) { predicate.accept(it) }
}

// The object form callers use
object NodeUtils {
    fun getChildren(node: JavaScope, predicate: NodeFilter? = null): Collection<JavaScope> = collectFiltered(node, predicate)
}
