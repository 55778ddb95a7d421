package com.evretor.lang.java.index

import unnamed.JavaClass

/**
 * The root of a tree of packages and classes; qualified names end at it. The classes of a parsed
 * source are kept in memory, DatabaseIndex reads them from an index database.
 */
open class JavaIndex : JavaNode(JavaContext()) {

    init {
        // the nodes of an index resolve names in the index itself first
        context.addIndex(this)
    }

    open fun getPackages(): Set<JavaNode> = getChildSet().filterIsInstance<JavaPackage>().toSet()

    open fun findNode(qualifiedName: String): JavaNode? = findByQualifiedName(qualifiedName)

    open fun containsNode(qualifiedName: String): Boolean = findNode(qualifiedName) != null

    open fun findPackage(name: String): JavaNode? = findNode(name) as? JavaPackage

    open fun resolveQualifiedName(name: String): String? = getQualifiedNames(name).firstOrNull()

    open fun getQualifiedNames(name: String): Collection<String> {
        val names = ArrayList<String>()
        collectClasses(getChildSet(), name, names)
        return names
    }

    private fun collectClasses(nodes: Collection<JavaNode>, name: String, names: MutableList<String>) {
        for (node in nodes) {
            if (node is JavaClass) {
                if (node.name == name) names.add(node.qualifiedName)
                collectClasses(node.getDeclaredNestedClasses(), name, names)
            } else if (node is JavaPackage) {
                collectClasses(node.getChildSet(), name, names)
            }
        }
    }

    fun registerClass(packageName: String, clazz: JavaClass) = addClass(packageName, clazz)

    /** Adds the class under its package, creating the package nodes as needed. */
    fun addClass(packageName: String, clazz: JavaClass) {
        val pkg = JavaPackage.create(this.context, packageName)
        var innermost: JavaNode = pkg
        while (innermost.getChildSet().isNotEmpty()) innermost = innermost.getChildSet().first()
        innermost.addChild(clazz)
        addChild(pkg)
    }
}
