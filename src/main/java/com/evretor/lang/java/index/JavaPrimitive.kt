/*
 * Models the nine Java primitive types, including void, as shared instances looked up by keyword
 * or by accessor.
 */
package com.evretor.lang.java.index

class JavaPrimitive protected constructor(override val name: String) : JavaType {

    /**
     * Primitives have no package, so the qualified name is the keyword itself, e.g. "int".
     */
    override val qualifiedName: String get() = name

    /**
     * Equality is by keyword, so any instance named "int" equals getInt() even if it was built
     * separately.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JavaPrimitive) return false
        return name == other.name
    }

    override fun hashCode(): Int = name.hashCode()

    companion object {
        private val CHAR = JavaPrimitive("char")
        private val BYTE = JavaPrimitive("byte")
        private val SHORT = JavaPrimitive("short")
        private val INT = JavaPrimitive("int")
        private val LONG = JavaPrimitive("long")
        private val FLOAT = JavaPrimitive("float")
        private val DOUBLE = JavaPrimitive("double")
        private val BOOLEAN = JavaPrimitive("boolean")
        private val VOID = JavaPrimitive("void")

        fun getChar() = CHAR
        fun getByte() = BYTE
        fun getShort() = SHORT
        fun getInt() = INT
        fun getLong() = LONG
        fun getFloat() = FLOAT
        fun getDouble() = DOUBLE
        fun getBoolean() = BOOLEAN
        fun getVoid() = VOID

        // Maps a keyword to its shared instance; any other name, such as "String" or "Int", yields
        // null.
        fun fromName(name: String) = when (name) {
            "char" -> getChar()
            "byte" -> getByte()
            "short" -> getShort()
            "int" -> getInt()
            "long" -> getLong()
            "float" -> getFloat()
            "double" -> getDouble()
            "boolean" -> getBoolean()
            "void" -> getVoid()
            else -> null
        }

        // True only for the nine keywords that fromName recognises.
        fun isPrimitiveName(name: String) = fromName(name) != null
    }
}
