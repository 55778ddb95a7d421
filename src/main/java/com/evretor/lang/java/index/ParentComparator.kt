/*
 * Sorts qualified names so that those with fewer package or nesting separators come first.
 */
package com.evretor.lang.java.index

import java.io.Serializable
import java.util.regex.Pattern

class ParentComparator : Serializable, Comparator<String> {
    companion object {
        private val pattern = Pattern.compile("\\.|\\$")
    }

    // Orders names by how many '.' or '$' separators they contain
    override fun compare(lhs: String, rhs: String): Int {
        // Example: "a.b$C" counts 2 and "a.B" counts 1, so "a.B" sorts first; equal counts compare
        // as 0.
        var lhsCount = 0
        var rhsCount = 0
        var m = pattern.matcher(lhs)
        while (m.find()) lhsCount++
        m = pattern.matcher(rhs)
        while (m.find()) rhsCount++
        return lhsCount.compareTo(rhsCount)
    }
}
