/*
 * Property delegate returning cachedValue when non-null, otherwise lazyValue, whose init runs once
 * through lazyDelegate on first access.
 */
package unnamed

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class CachedLazyDelegate<T>(init: () -> T) : ReadOnlyProperty<Any?, T> {
    private var cachedValue: T? = null
    val lazyValue: T by lazyDelegate(init)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return cachedValue ?: lazyValue
    }
}
