/*
 * A Serializable Comparator that ranks JavaNode completion entries, first by node kind and then by
 * name.
 */
package com.evretor.lang.java.autocompletion

import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPackage
import java.io.Serializable
import unnamed.IndexedField

// Orders packages first, then fields, then methods; nodes of the same class sort by name ignoring case.
class NodeComparator : Serializable, Comparator<JavaNode> {
    override fun compare(lhs: JavaNode, rhs: JavaNode): Int {
        // Compares exact runtime classes, so two different subclasses count as different classes
        // and are ranked by the type checks below.
        if (lhs::class == rhs::class) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
        }
        // The checks run in this order, so a package beats a field and a field beats a method; for
        // example, IndexedField against JavaMethod gives -1.
        if (lhs is JavaPackage) {
            return -1
        } else if (rhs is JavaPackage) {
            return 1
        }
        if (lhs is IndexedField) {
            return -1
        } else if (rhs is IndexedField) {
            return 1
        }
        if (lhs is JavaMethod) {
            return -1
        } else if (rhs is JavaMethod) {
            return 1
        }
        // Two nodes of different classes that are none of the three ranked kinds fall back to a
        // name comparison that ignores case.
        return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
    }

    companion object {
        private val serialVersionUID = 0L
    }
}
