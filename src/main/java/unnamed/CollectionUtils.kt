/*
 * Collection helpers called as CollectionUtils.x: sorting a list in place, copying to a list and
 * the empty list, all by the Kotlin standard library.
 */
package unnamed

object CollectionUtils {
    fun <T : Comparable<T>> sort(list: MutableList<T>) = list.sort()

    fun <T> toList(items: Iterable<T>): List<T> = items.toList()

    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}
