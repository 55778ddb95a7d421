/*
 * Declares ArraysBase, an empty open internal class that other classes extend.
 */
package unnamed

internal open class ArraysBase
