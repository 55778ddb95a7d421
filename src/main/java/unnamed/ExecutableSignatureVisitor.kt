/*
 * Fills in a constructor or method from its generic signature as an ASM signature reader walks it.
 * The chosen constructor sets exactly one of the two targets. Each visit callback returns a
 * TypeSignatureVisitor whose listener stores the resolved type as a type parameter bound, a
 * parameter or the return type. Bounds attach to the most recently visited type parameter, so this
 * relies on the reader visiting a formal parameter before its bounds.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.TypeSignatureVisitor
import org.objectweb.asm.signature.SignatureVisitor

class ExecutableSignatureVisitor : SignatureVisitor {
	private val method: JavaMethod?
	private val constructor: IndexedConstructor?
	private val context: JavaContext
	/**
	 * The type parameter now being described. Each visitFormalTypeParameter call replaces it, and
	 * later bound callbacks add to it.
	 */
	private var typeParameter: TypeParameter? = null

	constructor(constructor: IndexedConstructor) : super(327680) {
		this.context = constructor.context
		this.method = null
		this.constructor = constructor
	}

	constructor(method: JavaMethod) : super(327680) {
		this.context = method.context
		this.constructor = null
		this.method = method
	}

	override fun visitFormalTypeParameter(name: String?) {
		// A null name fails the !! before anything is added to the target.
		typeParameter = TypeParameter(context, name!!)
		if (constructor != null) {
			constructor.typeParameters.add(typeParameter!!)
		} else {
			if (method == null) {
				throw NullPointerException("The passed constructor or method is null")
			}

			method.typeParameters.add(typeParameter!!)
		}
	}

	override fun visitClassBound(): SignatureVisitor {
		val visitor = TypeSignatureVisitor(context)
		visitor.setListener(object : TypeSignatureVisitor.OnTypeVisitedListener {
			override fun onTypeVisited(bound: JavaType) {
				// Bounds must resolve to IndexedClass; any other JavaType kind fails the cast.
				typeParameter!!.addBound(bound as IndexedClass)
			}
		})
		return visitor
	}

	override fun visitInterfaceBound(): SignatureVisitor {
		val visitor = TypeSignatureVisitor(context)
		visitor.setListener(object : TypeSignatureVisitor.OnTypeVisitedListener {
			override fun onTypeVisited(bound: JavaType) {
				typeParameter!!.addBound(bound as IndexedClass)
			}
		})
		return visitor
	}

	override fun visitParameterType(): SignatureVisitor {
		val visitor = TypeSignatureVisitor(context)
		visitor.setListener(object : TypeSignatureVisitor.OnTypeVisitedListener {
			override fun onTypeVisited(type: JavaType) {
				// Each parameter type creates a new unnamed parameter and appends it, so the
				// parameter order follows the signature.
				val parameter = JavaParameter(context)
				parameter.type = type as JavaType?
				if (constructor != null) {
					constructor.parameters.add(parameter)
				} else {
					if (method == null) {
						throw NullPointerException("The passed constructor or method is null")
					}

					method.parameters.add(parameter)
				}

			}
		})
		return visitor
	}

	override fun visitReturnType(): SignatureVisitor {
		val visitor = TypeSignatureVisitor(context)
		visitor.setListener(object : TypeSignatureVisitor.OnTypeVisitedListener {
			override fun onTypeVisited(returnType: JavaType) {
				// Constructors have no return type to store, so the resolved type is dropped for
				// them.
				if (constructor == null) {
					if (method == null) {
						throw NullPointerException("The passed constructor or method is null")
					}

					method.returnType = returnType as JavaType?
				}

			}
		})
		return visitor
	}
}
