/*
 * Base class for callbacks that decide which JavaScope nodes a filter keeps.
 */
package unnamed

abstract class NodePredicate {
    /**
     * whether to use this node
     */
    abstract fun accept(node: JavaScope): Boolean
}

// Other name callers use
typealias NodeFilter = NodePredicate
