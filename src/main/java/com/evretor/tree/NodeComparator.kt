/*
 * Orders nodes by their own compareTo; NodeAdapter uses it as the default sort for loaded
 * children.
 */
package com.evretor.tree

import unnamed.JavaScope
import java.util.Comparator

object NodeComparator : Comparator<JavaScope> {
	override fun compare(node1: JavaScope, node2: JavaScope): Int {
		return compareNodes(node1, node2)
	}

	fun compareNodes(node1: JavaScope, node2: JavaScope) : Int {
		return node1.compareTo(node2)
	}
}
