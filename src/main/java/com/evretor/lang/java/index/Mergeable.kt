/*
 * Contract for objects that can fold another object's data into themselves.
 */
package com.evretor.lang.java.index

interface Mergeable {
    fun merge(other: Any)
}
