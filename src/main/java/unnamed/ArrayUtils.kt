/*
 * Declares ArrayUtils as a concrete subclass of ArraysKtBase with no members of its own.
 */
package unnamed

class ArrayUtils : ArraysKtBase()
