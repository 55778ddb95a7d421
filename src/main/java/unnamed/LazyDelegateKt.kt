/*
 * Shorthand factory that builds a LazyDelegate from an initializer.
 */
package unnamed

fun <T> lazyDelegate(init: () -> T) = LazyDelegate(init)
