package com.evretor.lang.java.index

import unnamed.ClassNode2
import unnamed.ClassReference

class TypeParameter(context: JavaContext) : ClassNode2(context) {

    private val bounds = ArrayList<ClassNode2>()

    constructor(context: JavaContext, name: String) : this(context) {
        setName(name)
    }

    override fun getChildSet(): Set<JavaNode> = collectNodes()

    override val children: Collection<JavaNode> get() = collectNodes()

    override var qualifiedName: String
        get() = name
        set(value) {
            throw UnsupportedOperationException()
        }

    override fun getSuperClass(): ClassNode2? = getBounds()[0]

    override fun setSuperClass(superClass: ClassNode2?) {
        super.setSuperClass(superClass)
    }

    fun collectNodes(): HashSet<JavaNode> = HashSet<JavaNode>().apply {
        for (clazz in getBounds()) {
            addAll(clazz.getChildSet())
        }
    }

    fun addBound(bound: ClassNode2) {
        bounds.add(bound)
    }

    // Without explicit bounds a type parameter is bounded by java.lang.Object
    fun getBounds(): List<ClassNode2> =
        if (bounds.isNotEmpty()) bounds
        else ArrayList<ClassNode2>().apply {
            add(ClassReference(getContext(), "java.lang.Object"))
        }

    override val isClass get() = true
    override val isInterface get() = false
    override val isAnnotation get() = false
    override val isEnum get() = false

    companion object
}
