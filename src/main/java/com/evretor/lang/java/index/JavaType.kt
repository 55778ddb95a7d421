/*
 * Common contract for primitive and class types: a simple name and a qualified name.
 */
package com.evretor.lang.java.index

interface JavaType {
    val qualifiedName: String
    val name: String
}
