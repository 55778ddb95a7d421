package com.evretor.lang.java.index

import unnamed.ClassNode2
import unnamed.ClassReference

class WildcardType(context: JavaContext) : ClassNode2(context) {

    private var bound: ClassNode2? = null
    private var boundType: BoundType? = null

    override fun getChildren(): Collection<*> = getChildSet()

    override fun getName() = buildString {
        append('?')
        if (isUpperBound()) {
            append(" extends ")
            append(getBound().getName())
        } else if (isLowerBound()) {
            append(" super ")
            append(getBound().getName())
        }
    }

    override fun setName(value: String) {
        throw UnsupportedOperationException("A wildcards name can't be changed from ?")
    }

    override fun getQualifiedName() = buildString {
        append('?')
        if (isUpperBound()) {
            append(" extends ")
            append(getBound().getQualifiedName())
        } else if (isLowerBound()) {
            append(" super ")
            append(getBound().getQualifiedName())
        }
    }

    override fun setQualifiedName(value: String) {
        throw UnsupportedOperationException()
    }

    override fun getChildSet(): Set<JavaNode> =
            if (isUpperBound()) getBound().getChildSet()
            else getContext().findClass("java.lang.Object").getChildSet()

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

    override fun isClass() = true
    override fun isInterface() = false
    override fun isAnnotation() = false
    override fun isEnum() = false

    private enum class BoundType {
        UPPER_BOUND, LOWER_BOUND
    }
}
