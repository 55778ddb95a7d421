package com.evretor.lang.java.legacy.autocompletion

import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPackage
import unnamed.IndexedField
import java.io.Serializable

/**
 * Comparator to compare [JavaNode] items based on
 * the name and class of the nodes. This comparator can be used
 * to order a list of nodes.
 */
class NodeComparator : Serializable, Comparator<JavaNode> {
    override fun compare(lhs: JavaNode, rhs: JavaNode): Int {
        if (lhs.javaClass == rhs.javaClass) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
        }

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

        return String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
