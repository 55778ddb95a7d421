/*
 * Declares ArrayUtils as a concrete subclass of ArraysUtilsBase with no members of its own.
 * Declares ArraysUtilsBase, an empty open internal subclass of ArraysBase.
 * Declares ArraysBase, an empty open internal class that other classes extend.
 */
package unnamed

internal open class ArraysBase

internal open class ArraysUtilsBase : ArraysBase()

internal class ArrayUtils : ArraysUtilsBase()
