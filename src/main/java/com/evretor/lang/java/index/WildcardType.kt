package com.evretor.lang.java.index

import unnamed.ClassNode2
import unnamed.ClassReference

class WildcardType(context: JavaContext) : ClassNode2(context) {

    private var bound: ClassNode2? = null
    private var boundType: BoundType? = null

    override val children: Collection<JavaNode> get() = getChildSet()

    override var name: String
        get() = buildString {
        append('?')
        if (isUpperBound()) {
            append(" extends ")
            append(getBound().getName())
        } else if (isLowerBound()) {
            append(" super ")
            append(getBound().getName())
        }
    }
        set(value) {
        throw UnsupportedOperationException("A wildcards name can't be changed from ?")
    }

    override var qualifiedName: String
        get() = buildString {
        append('?')
        if (isUpperBound()) {
            append(" extends ")
            append(getBound().getQualifiedName())
        } else if (isLowerBound()) {
            append(" super ")
            append(getBound().getQualifiedName())
        }
    }
        set(value) {
        throw UnsupportedOperationException()
    }

    override fun getChildSet(): Set<JavaNode> =
            if (isUpperBound()) getBound().getChildSet()
            else getContext().findClass("java.lang.Object")!!.getChildSet()

    fun getBound(): ClassNode2 = bound
            ?: ClassReference(getContext(), "java.lang.Object")

    fun setBound(value: ClassNode2) {
        bound = value
    }

    fun isUpperBound() = boundType == BoundType.UPPER_BOUND

    fun isLowerBound() = boundType == BoundType.LOWER_BOUND

    override fun getSuperClass(): ClassNode2? =
            if (isUpperBound()) getBound()
            else ClassReference(getContext(), "java.lang.Object")

    override fun setSuperClass(superClass: ClassNode2?) {
        super.setSuperClass(superClass)
    }

    fun setUpperBound(bound: ClassNode2) {
        setBound(bound)
        boundType = BoundType.UPPER_BOUND
    }

    fun setLowerBound(bound: ClassNode2) {
        setBound(bound)
        boundType = BoundType.LOWER_BOUND
    }

    override val isClass get() = true
    override val isInterface get() = false
    override val isAnnotation get() = false
    override val isEnum get() = false

    private enum class BoundType {
        UPPER_BOUND, LOWER_BOUND
    }
}
