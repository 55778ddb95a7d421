/*
 * Package nodes built from a dotted name as a chain of nested nodes; when two equal packages meet,
 * one adopts the other's children.
 */
package com.evretor.lang.java.index

open class JavaPackage(context: JavaContext) : JavaNode(context), Mergeable {
    override fun merge(obj: Any) {
        obj as JavaPackage
        val childs = obj.children
        // Each child goes through addChild, so same-named subpackages merge recursively.
        for (child in childs) {
            addChild(child)
        }
    }

    companion object {
        // Builds one package node per dotted segment, each nested in the previous one
        fun create(context: JavaContext, packageName: String): JavaPackage {
            var packageName = packageName
            val jp = JavaPackage(context)
            var index = packageName.indexOf('.')
            // Example: "java.util" makes a node java holding a leaf node util.
            if (index == -1) index = packageName.length
            jp.name = packageName.substring(0, index)
            if (index == packageName.length) return jp
            packageName = packageName.substring(index + 1)
            jp.addChild(JavaPackage.create(context, packageName))
            return jp
        }
    }
}
