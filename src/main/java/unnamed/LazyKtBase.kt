/*
 * Exposes a static factory that wraps an initializer in Kotlin's internal SynchronizedLazyImpl,
 * reachable because the file suppresses visibility errors.
 * Declares LazyKtPart, an open internal subclass of LazyKtBase that adds no members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

open class LazyKtBase {
    companion object {
        @JvmStatic
        fun <T> synchronizedLazy(initializer: () -> T): Lazy<T> = kotlin.SynchronizedLazyImpl(initializer)
    }

}

internal open class LazyKtPart : LazyKtBase()
