/*
 * Declares LazyKtPart, an open internal subclass of LazyKtBase that adds no members.
 */
package unnamed

internal open class LazyKtPart : LazyKtBase()
