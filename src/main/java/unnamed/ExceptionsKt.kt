/*
 * Attaches a suppressed exception to this Throwable through java.lang.Throwable.addSuppressed.
 */
package unnamed

internal fun Throwable.addSuppressed(exception: Throwable) = (this as java.lang.Throwable).addSuppressed(exception)
