/*
 * Turns ASM generic signatures into JavaType models and reports each completed type to a listener.
 * Primitives, type variables and arrays are reported as soon as they are visited, while class
 * types are reported at visitEnd, after their type arguments. Arrays and type arguments are parsed
 * by child visitors, whose callbacks wrap or extend this visitor's current type before anything is
 * reported. A listener must be set before any visit, or reporting throws IllegalStateException.
 */
package com.evretor.lang.java.index

import org.objectweb.asm.Opcodes
import org.objectweb.asm.signature.SignatureVisitor
import unnamed.ArrayType
import unnamed.JavaClass
import unnamed.ClassReference
import unnamed.ParameterizedClass

class TypeSignatureVisitor(private val context: JavaContext) : SignatureVisitor(Opcodes.ASM5) {

    private var type: JavaType? = null
    private var listener: OnTypeVisitedListener? = null

    fun setOnTypeVisited(f: (JavaType) -> Unit) {
        setListener(FunctionListener(f))
    }

    fun setListener(listener: OnTypeVisitedListener) {
        this.listener = listener
    }

    override fun visitBaseType(descriptor: Char) {
        type = when (descriptor) {
            'V' -> JavaPrimitive.getVoid()

            'B' -> JavaPrimitive.getByte()

            'J' -> JavaPrimitive.getLong()

            'Z' -> JavaPrimitive.getBoolean()

            'I' -> JavaPrimitive.getInt()

            'S' -> JavaPrimitive.getShort()

            'C' -> JavaPrimitive.getChar()

            'F' -> JavaPrimitive.getFloat()

            'D' -> JavaPrimitive.getDouble()

            else -> throw IllegalArgumentException("Unknown type ${type!!}")
        }
        fireTypeVisited()
    }

    override fun visitTypeVariable(name: String?) {
        type = TypeParameter(context, name!!)
        fireTypeVisited()
    }

    /**
     * The child visitor parses the component type; when it reports, the array type is built and
     * reported here.
     */
    override fun visitArrayType(): SignatureVisitor {
        val visitor = TypeSignatureVisitor(context)
        visitor.setOnTypeVisited { componentType ->
            type = ArrayType(context, componentType)
            fireTypeVisited()
        }
        return visitor
    }

    /**
     * Class types are not reported here; for "java/util/Map$Entry" the current type becomes a
     * reference to "java.util.Map.Entry" until visitEnd.
     */
    override fun visitClassType(name: String?) {
        val replace = name!!
                .replace('/', '.')
                .replace('$', '.')
        type = ClassReference(context, replace)
    }

    /**
     * Unbounded wildcard: the first argument wraps the current class in a ParameterizedClass, and
     * later arguments are appended to it.
     */
    override fun visitTypeArgument() {
        val argument = WildcardType(context)
        if (type !is ParameterizedClass) {
            type = ParameterizedClass((type as JavaClass?)!!)
        }
        (type as ParameterizedClass).addTypeArgument(argument)
    }

    override fun visitTypeArgument(wildcard: Char): SignatureVisitor {
        val visitor = TypeSignatureVisitor(context)
        // Example: for List<+Ljava/lang/Number;> the child reports Number, which becomes an
        // upper-bounded wildcard added to List's arguments.
        visitor.setOnTypeVisited { t ->
            val argument: JavaClass
            when (wildcard) {
                '-' -> argument = WildcardType(context).also { it.setLowerBound(t as JavaClass) }
                '+' -> argument = WildcardType(context).also { it.setUpperBound(t as JavaClass) }
                '=' -> argument = t as JavaClass
                else -> throw IllegalArgumentException("Unknown wildcard $wildcard")
            }
            if (type !is ParameterizedClass) {
                type = ParameterizedClass(type as JavaClass)
            }
            (type as ParameterizedClass).addTypeArgument(argument)
        }
        return visitor
    }

    override fun visitEnd() {
        fireTypeVisited()
    }

    private fun fireTypeVisited() {
        val listener = this.listener ?: throw IllegalStateException("Listener is not set")
        listener.onTypeVisited(type!!)
    }

    interface OnTypeVisitedListener {
        fun onTypeVisited(type: JavaType)
    }
}
