package com.evretor.lang.java.index

import com.evretor.app.core.AppContext
import unnamed.ArrayType
import unnamed.JavaClass
import unnamed.LazyClassNode
import unnamed.ParameterizedClass
import unnamed.SourceTextUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The indexes a piece of code can see: the ones added (a project's index, a parsed file) and then
 * the core (platform) index. Resolves names and type texts against them.
 */
class JavaContext {

    private val indexes = CopyOnWriteArrayList<JavaIndex>()

    fun addIndex(index: JavaIndex) {
        if (indexes.none { it === index }) indexes.add(index)
    }

    fun setIndex(index: JavaIndex?) {
        indexes.clear()
        if (index != null) indexes.add(index)
    }

    // The core index is searched last; it is left out while there is no core.index (e.g. while it is
    // being made), and DatabaseIndex (whose companion opens it) is not touched until then
    private fun searched(): List<JavaIndex> {
        if (!File("${AppContext.qamarHome}/var/index/java/core.index").exists()) return indexes
        val core = DatabaseIndex.coreIndex
        return if (indexes.any { it === core }) indexes else indexes + core
    }

    fun findNode(qualifiedName: String): JavaNode? {
        for (index in searched()) {
            index.findNode(qualifiedName)?.let { return it }
        }
        return null
    }

    fun findClass(qualifiedName: String): JavaNode? {
        for (index in searched()) {
            val node = index.findNode(qualifiedName)
            if (node is JavaClass) return node
        }
        return null
    }

    fun containsClass(qualifiedName: String): Boolean = findClass(qualifiedName) != null

    fun hasClass(qualifiedName: String): Boolean = containsClass(qualifiedName)

    fun lookup(qualifiedName: String): JavaNode? = findNode(qualifiedName)

    fun register(index: JavaIndex) = addIndex(index)

    fun findType(typeText: String): JavaType = resolveType(typeText)

    fun findPackage(name: String): JavaNode? {
        for (index in searched()) {
            index.findPackage(name)?.let { return it }
        }
        return null
    }

    /** The qualified names of the classes with this simple name. */
    fun findClasses(simpleName: String): Collection<String> {
        val names = LinkedHashSet<String>()
        for (index in searched()) {
            for (name in index.getQualifiedNames(simpleName)) {
                if (index.findNode(name) is JavaClass) names.add(name)
            }
        }
        return names
    }

    fun findQualifiedName(simpleName: String): String? {
        for (index in searched()) {
            index.resolveQualifiedName(simpleName)?.let { return it }
        }
        return null
    }

    /** The top-level packages of all indexes. */
    val completions: List<JavaNode>
        get() {
            val packages = LinkedHashMap<String, JavaNode>()
            for (index in searched()) {
                for (pkg in index.getPackages()) packages.putIfAbsent(pkg.name, pkg)
            }
            return ArrayList(packages.values)
        }

    /**
     * Turns a type text such as `int`, `a.B[]`, `X...`, `java.util.Map<K, ? extends V>` into a type;
     * class names become references resolved on first use.
     */
    fun resolveType(typeText: String): JavaType {
        val text = typeText.trim()
        if (text.endsWith("...")) {
            return ArrayType(this, resolveType(text.substring(0, text.length - 3)))
        }
        if (text.endsWith("[]")) {
            return ArrayType(this, resolveType(text.substring(0, text.length - 2)))
        }
        JavaPrimitive.fromName(text)?.let { return it }
        if (text.startsWith("?")) {
            val wildcard = WildcardType(this)
            val bound = text.substring(1).trim()
            if (bound.startsWith("extends ")) {
                wildcard.setUpperBound(resolveType(bound.substring(8)) as JavaClass)
            } else if (bound.startsWith("super ")) {
                wildcard.setLowerBound(resolveType(bound.substring(6)) as JavaClass)
            }
            return wildcard
        }
        val open = text.indexOf('<')
        if (open != -1 && text.endsWith(">")) {
            val genericClass = resolveType(text.substring(0, open)) as JavaClass
            val arguments = SourceTextUtils.splitIgnoring(text.substring(open + 1, text.length - 1), " *, *", "<>")
            return ParameterizedClass(genericClass, arguments.map { resolveType(it) as JavaClass })
        }
        return LazyClassNode(this, text)
    }

    companion object {
        fun intern(s: String): String = s.intern()
    }
}
