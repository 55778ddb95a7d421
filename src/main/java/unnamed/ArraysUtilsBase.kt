/*
 * Declares ArraysUtilsBase, an empty open internal subclass of ArraysBase.
 */
package unnamed

internal open class ArraysUtilsBase : ArraysBase()
