/*
 * Models a Java method as a JavaNode with a return type, parameters and type parameters.
 * getChildSet and findChild delegate to the return type when it is a JavaNode. toString and
 * formatParameters render a signature such as "add(int a, String... rest) : boolean". copy gives
 * the clone its own lists, and hashCode combines the name with the parameter type names.
 */
package com.evretor.lang.java.index

import unnamed.ArrayType
import unnamed.JavaParameter

class JavaMethod
/**
 * Constructs a new `JavaMethod` with the given context.
 * @param context the Java context
 */
(context: JavaContext) : JavaNode(context), Parameterizable, Cloneable {
    var returnType: JavaType? = null
    /**
     * Returns the parameters of this method.
     * @return a list of parameters
     */
    var parameters = ArrayList<JavaParameter>(0)
    /**
     * Returns the type parameters of this method.
     * @return a list of type parameters
     */
    override var typeParameters = ArrayList<TypeParameter>(0)

    init {
        modifiers = 2
    }

    override fun getChildSet(): Set<JavaNode> {
        // Children come from the return type only when it is a JavaNode; otherwise the set is
        // empty.
        return if (returnType is JavaNode) (returnType as JavaNode).getChildSet() else HashSet(0)
    }

    override fun findChild(name: String): JavaNode? {
        return if (returnType is JavaNode) (returnType as JavaNode).findChild(name) else null
    }

    override fun toString(): String {
        // The return type must be set before this is called, or the assertion throws.
        return StringBuilder(name).append('(').append(formatParameters(parameters)).append(") : ").append(returnType!!.name).toString()
    }

    @Suppress("UNCHECKED_CAST")
    override fun copy(): JavaMethod {
        // The lists are cloned so that adding to or removing from the copy's lists leaves this
        // method unchanged. ArrayList.clone is shallow, so the parameter objects themselves are
        // shared.
        val clone = super.copy() as JavaMethod

        clone.typeParameters = typeParameters.clone() as ArrayList<TypeParameter>
        clone.parameters = parameters.clone() as ArrayList<JavaParameter>

        return clone
    }

    override fun hashCode(): Int {
        var hashCode = name.hashCode()
        // The type hashes are summed, so order does not matter: foo(int, String) and foo(String,
        // int) hash the same. The return type is left out, and overflow simply wraps.
        for (parameter in parameters) hashCode += parameter.type!!.qualifiedName.hashCode()

        return hashCode
    }

    companion object {

        fun formatParameters(parameters: List<JavaParameter>): String {
            val builder = StringBuilder()
            for (parameter in parameters) {
                var type = parameter.type

                if (parameter.isVarargs) {
                    // A varargs parameter holds an array type, so its component type is printed
                    // followed by "...". For example, String[] prints as "String...".
                    type = (type as ArrayType).componentType
                }

                builder.append(type!!.name)
                if (parameter.isVarargs) {
                    builder.append("...")
                }
                // A parameter named "?" is printed as its type alone.
                if (parameter.name != "?") {
                    builder.append(' ')
                    builder.append(parameter.name)
                }
                builder.append(", ")
            }
            // This removes the trailing ", " after the last parameter; an empty list yields an
            // empty string.
            if (builder.length != 0) {
                builder.delete(builder.length - 2, builder.length)
            }
            return builder.toString()
        }
    }
}
