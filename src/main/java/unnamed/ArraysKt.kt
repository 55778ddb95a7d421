/*
 * Array helpers: a list through Arrays.asList, concatenation, in-place sorting that skips arrays
 * of size 0 or 1, and boxing of primitive arrays into object arrays of the same length.
 */
package unnamed

import java.util.Arrays

/**
 * Returns a [List] of the array's elements (Arrays.asList over a copy made by the spread).
 */
public inline fun <T> Array<out T>.asList(): List<T> {
    return java.util.Arrays.asList(*this)
}

/**
 * Returns an array with the elements of this array followed by the [elements].
 */
public operator inline fun <T> Array<T>.plus(elements: Array<T>): Array<T> {
    // copyOf keeps the runtime component type of this and pads with nulls, then arraycopy fills
    // the tail: sizes 2 and 3 give length 5, with elements at indices 2 to 4.
    val thisSize = this.size
    val arraySize = elements.size
    val result = Arrays.copyOf(this, thisSize + arraySize)
    System.arraycopy(elements, 0, result, thisSize, arraySize)
    return result
}

/**
 * Sorts the specified array into ascending order.
 */
public inline fun <T> Array<out T>.sortArray() {
    // Sorting in natural order needs Comparable elements; otherwise Arrays.sort throws
    // ClassCastException.
    if (size > 1) java.util.Arrays.sort(this)
}

public fun <T> Array<out T>.sortWith(comparator: Comparator<in T>) {
    if (size > 1) java.util.Arrays.sort(this, comparator)
}

public inline fun IntArray.toBoxedIntegers(): Array<Int> = Array(size) { index -> this[index] }

public inline fun FloatArray.toBoxedFloats(): Array<Float> = Array(size) { index -> this[index] }

public inline fun DoubleArray.toBoxedDoubles(): Array<Double> = Array(size) { index -> this[index] }
