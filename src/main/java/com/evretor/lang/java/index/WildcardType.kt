/*
 * Models a generic wildcard, whether unbounded, upper-bounded or lower-bounded, whose name,
 * members and superclass are derived from its bound and its kind. setUpperBound and setLowerBound
 * record both the bound and the kind. setBound alone leaves the kind unset, so the wildcard still
 * reads as unbounded.
 */
package com.evretor.lang.java.index

import unnamed.JavaClass
import unnamed.ClassReference

class WildcardType(context: JavaContext) : JavaClass(context) {

    private var bound: JavaClass? = null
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

    /**
     * Only an upper bound supplies members; lower-bounded and unbounded wildcards expose
     * java.lang.Object's members as resolved by the context.
     */
    override fun getChildSet(): Set<JavaNode> =
            if (isUpperBound()) getBound().getChildSet()
            else getContext().findClass("java.lang.Object")!!.getChildSet()

    /**
     * Falls back to a java.lang.Object reference when no bound has been set.
     */
    fun getBound(): JavaClass = bound
            ?: ClassReference(getContext(), "java.lang.Object")

    fun setBound(value: JavaClass) {
        bound = value
    }

    fun isUpperBound() = boundType == BoundType.UPPER_BOUND

    fun isLowerBound() = boundType == BoundType.LOWER_BOUND

    /**
     * The superclass follows the same rule as getChildSet: the upper bound, otherwise
     * java.lang.Object.
     */
    override fun getSuperClass(): JavaClass? =
            if (isUpperBound()) getBound()
            else ClassReference(getContext(), "java.lang.Object")

    override fun setSuperClass(superClass: JavaClass?) {
        super.setSuperClass(superClass)
    }

    fun setUpperBound(bound: JavaClass) {
        setBound(bound)
        boundType = BoundType.UPPER_BOUND
    }

    fun setLowerBound(bound: JavaClass) {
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
