/*
 * Passes generic signature strings to ASM's SignatureReader, with a visitor chosen by the kind of
 * declaration being filled in. Class, constructor and method signatures go through accept, which
 * walks the whole signature. Field signatures go through acceptType, because a field signature is
 * a single type.
 */
package unnamed

import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeSignatureVisitor
import org.objectweb.asm.signature.SignatureReader as SignatureStringReader

object SignatureParser {

    fun parseClassSignature(signature: String, clazz: IndexedClass) {
        val visitor: ClassSignatureVisitor = ClassSignatureVisitor(clazz)
        val reader = SignatureStringReader(signature)
        reader.accept(visitor)
    }

    fun parseFieldSignature(signature: String, field: IndexedField) {
        val visitor = TypeSignatureVisitor(field.context)
        // The listener is how the parsed type reaches the field: onTypeVisited assigns it to
        // field.type.
        visitor.setListener(FieldTypeListener(field))

        val reader = SignatureStringReader(signature)
        reader.acceptType(visitor)
    }

    /**
     * Constructors and methods share ExecutableSignatureVisitor; only the target object differs.
     */
    fun parseConstructorSignature(signature: String, constructor: IndexedConstructor) {
        val visitor = ExecutableSignatureVisitor(constructor)
        val signatureReader = SignatureStringReader(signature)
        signatureReader.accept(visitor)
    }

    fun parseMethodSignature(signature: String, method: JavaMethod) {
        val visitor = ExecutableSignatureVisitor(method)
        val signatureReader = SignatureStringReader(signature)
        signatureReader.accept(visitor)
    }

    private class FieldTypeListener(
        private val field: IndexedField
    ) : TypeSignatureVisitor.OnTypeVisitedListener {
        override fun onTypeVisited(type: JavaType) {
            field.type = type
        }
    }
}
