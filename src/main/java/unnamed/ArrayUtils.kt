/*
 * Declares ArrayUtils as a concrete subclass of ArraysUtilsBase with no members of its own.
 */
package unnamed

internal class ArrayUtils : ArraysUtilsBase()
