/*
 * Wraps Kotlin's lazy so init runs once, on the first read, and every later read returns that same
 * value.
 * Shorthand factory that builds a LazyDelegate from an initializer.
 */
package unnamed

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyDelegate<T>(
    init: () -> T
) : ReadOnlyProperty<Any?, T> {
    private val lazy = lazy(init)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return computeValue()
    }

    fun computeValue(): T {
        return lazy.value
    }
}

fun <T> lazyDelegate(init: () -> T) = LazyDelegate(init)
