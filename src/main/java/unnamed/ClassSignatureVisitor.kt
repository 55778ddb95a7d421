/*
 * Fills an IndexedClass from a generic class signature as ASM's signature reader walks it. Each
 * formal type parameter is added to the class, its bounds go to the most recently declared
 * parameter, and the superclass and interface types go to the class. Each type-valued part is
 * parsed by a fresh TypeSignatureVisitor, whose callback stores the result. The typeParameter
 * field carries state from visitFormalTypeParameter to the bound calls that follow it.
 */
package unnamed

import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.TypeSignatureVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.signature.SignatureVisitor

/** Reads a class signature into the class: its type parameters with their bounds, its superclass and interfaces. */
class ClassSignatureVisitor(private val clazz: IndexedClass) : SignatureVisitor(Opcodes.ASM9) {
	private val context = clazz.context
	/**
	 * Set by visitFormalTypeParameter and read by boundVisitor, so a bound that came before any
	 * parameter would throw at the !! there.
	 */
	private var typeParameter: TypeParameter? = null

	override fun visitFormalTypeParameter(name: String?) {
		typeParameter = TypeParameter(context, name!!)
		clazz.typeParameters.add(typeParameter!!)
	}

	override fun visitClassBound(): SignatureVisitor = boundVisitor()

	override fun visitInterfaceBound(): SignatureVisitor = boundVisitor()

	private fun boundVisitor(): SignatureVisitor {
		val parameter = typeParameter!!
		val visitor = TypeSignatureVisitor(context)
		visitor.setOnTypeVisited { bound -> parameter.addBound(bound as IndexedClass) }
		return visitor
	}

	override fun visitSuperclass(): SignatureVisitor {
		val visitor = TypeSignatureVisitor(context)
		visitor.setOnTypeVisited { type: JavaType -> clazz.setSuperClass(type as IndexedClass) }
		return visitor
	}

	override fun visitInterface(): SignatureVisitor {
		val visitor = TypeSignatureVisitor(context)
		visitor.setOnTypeVisited { type: JavaType -> clazz.addInterface(type as IndexedClass) }
		return visitor
	}
}
