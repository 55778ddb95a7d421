/*
 * Infix helper that pairs the receiver with its argument, so 1 to "a" gives Pair(1, "a").
 */
package unnamed

/**
 * Converts this value to a [Pair] with that value inside.
 */
public infix fun <A, B> A.to(that: B): Pair<A, B> {
    return Pair(this, that)
}
