/*
 * Base class for callbacks that decide which JavaScope nodes a filter keeps.
 */
package unnamed

abstract class NodeFilter {
    /**
     * whether to use this node
     */
    abstract fun accept(node: JavaScope): Boolean
}
