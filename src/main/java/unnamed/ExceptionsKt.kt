/*
 * Attaches a suppressed exception to this Throwable by delegating to SuppressionStrategy.instance.
 */
package unnamed

internal fun Throwable.addSuppressed(exception: Throwable) = SuppressionStrategy.instance.addSuppressed(this, exception)
