/*
 * Represents a generic type variable such as T, whose members and superclass come from its bounds,
 * defaulting to java.lang.Object when no bound was added.
 */
package com.evretor.lang.java.index

import unnamed.JavaClass
import unnamed.ClassReference

class TypeParameter(context: JavaContext) : JavaClass(context) {

    private val bounds = ArrayList<JavaClass>()

    constructor(context: JavaContext, name: String) : this(context) {
        setName(name)
    }

    override fun getChildSet(): Set<JavaNode> = collectNodes()

    override val children: Collection<JavaNode> get() = collectNodes()

    /**
     * A type variable has no package, so its qualified name is just its name, e.g. "T".
     */
    override var qualifiedName: String
        get() = name
        set(value) {
            throw UnsupportedOperationException()
        }

    /**
     * Returns the first bound, or a java.lang.Object reference when no bound was added.
     */
    override fun getSuperClass(): JavaClass? = getBounds()[0]

    override fun setSuperClass(superClass: JavaClass?) {
        super.setSuperClass(superClass)
    }

    /**
     * Merges the child sets of every bound, so T extends A & B exposes the members of both.
     */
    fun collectNodes(): HashSet<JavaNode> = HashSet<JavaNode>().apply {
        for (clazz in getBounds()) {
            addAll(clazz.getChildSet())
        }
    }

    fun addBound(bound: JavaClass) {
        bounds.add(bound)
    }

    // Without explicit bounds a type parameter is bounded by java.lang.Object
    fun getBounds(): List<JavaClass> =
        if (bounds.isNotEmpty()) bounds
        else ArrayList<JavaClass>().apply {
            add(ClassReference(getContext(), "java.lang.Object"))
        }

    override val isClass get() = true
    override val isInterface get() = false
    override val isAnnotation get() = false
    override val isEnum get() = false

    companion object
}
