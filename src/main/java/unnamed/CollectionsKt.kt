/*
 * Collection helpers: an immutable one-element list from java.util.Collections, and a conversion
 * of any array to Array<Any?>.
 */
package unnamed

/**
 * Returns a list containing only the specified object [element].
 */
public inline fun <T> singletonList(element: T): List<T> = java.util.Collections.singletonList(element)

/** Returns this array if [reuseIfObjectArray] is set and it already is of the [Array<Any?>] type, otherwise returns a copy of it with the [Array<Any?>] type. */
internal inline fun <T> Array<out T>.asObjectArray(reuseIfObjectArray: Boolean): Array<out Any?> {
    // The exact-class check means a String[] is always copied even when reuse is allowed, while an
    // Object[] is returned as is.
    return if (reuseIfObjectArray && this.javaClass == Array<Any?>::class.java) this as Array<Any?> else java.util.Arrays.copyOf(this, size, Array<Any?>::class.java) as Array<Any?>
}
