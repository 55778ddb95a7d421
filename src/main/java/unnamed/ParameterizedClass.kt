/*
 * Presents a generic class with concrete type arguments, such as List<String>. Kind flags,
 * superclass and interfaces are read straight from the generic class. Members are rebuilt on every
 * children or childSet call: the generic class's members are copied, reparented here, and their
 * type variables are replaced by the matching arguments. A secondary constructor must set the
 * generic class before any of these are used.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.WildcardType
import com.evretor.lang.java.index.bound
import com.evretor.lang.java.index.childSet
import com.evretor.lang.java.index.isLowerBound
import com.evretor.lang.java.index.isUpperBound
import com.evretor.lang.java.index.setParent
import com.evretor.lang.java.index.superClass

class ParameterizedClass(context: JavaContext) : IndexedClass(context)
{
	constructor(genericClass: IndexedClass) : this(genericClass.context) {
		this.genericClass = genericClass
	}

	constructor(genericClass: IndexedClass, typeArgs: List<IndexedClass>) : this(genericClass) {
		setTypeArguments(typeArgs)
	}

	/**
	 * Matched by position to the generic class's type parameters. substituteType assumes there is
	 * an argument at every index it matches.
	 */
	private val typeArguments: MutableList<IndexedClass> = ArrayList()
	private var genericClass: IndexedClass? = null

	override fun getChildSet(): Set<JavaNode> {
		return collectMembers()
	}

	override val children: Collection<JavaNode> get() {
		return collectMembers()
	}

	override var name: String
		get() {
		val builder = StringBuilder()
		builder.append(genericClass!!.name)
		builder.append('<')
		for (clazz in typeArguments) {
			builder.append(clazz.name)
			builder.append(", ")
		}

		if (!typeArguments.isEmpty()) {
			// Drops the trailing ", ". With String and Integer as arguments on Map, the result is
			// "Map<String, Integer>"; with no arguments it is "Map<>".
			builder.delete(builder.length - 2, builder.length)
		}

		builder.append('>')
		return builder.toString()
	}
		set(value) {
		throw UnsupportedOperationException()
	}

	override var qualifiedName: String
		get() {
		val qnMax = genericClass!!.qualifiedName
			val builder = StringBuilder()
			builder.append(genericClass!!.name)
			builder.append('<')
			for (clazz in typeArguments) {
				builder.append(clazz.qualifiedName)
				builder.append(", ")
			}

			if (!typeArguments.isEmpty()) {
				builder.delete(builder.length - 2, builder.length)
			}

			builder.append('>')
		if (!qnMax.contains(".")) {
			return builder.toString()
		} else {
			// the generic class's package or outer class: everything before its last dot
			val max = qnMax.lastIndexOf('.')
			val min = qnMax.substring(0, max)
			// For java.util.Map with argument String, this gives
			// "java.util.Map<java.lang.String>". A generic class with no dot yields only the built
			// string.
			return min + "." + builder
		}
	}
		set(value) {}

	override fun getSuperClass(): IndexedClass? {
		return genericClass!!.superClass
	}

	override fun setSuperClass(value: IndexedClass?) {
		super.setSuperClass(value)
	}

	override var interfaces: HashSet<IndexedClass>
		get() {
		return genericClass!!.interfaces
	}
		set(value) {
		throw UnsupportedOperationException()
	}

	override val isClass: Boolean get() {
		return genericClass!!.isClass
	}

	override val isInterface: Boolean get() {
		return genericClass!!.isInterface
	}

	override val isEnum: Boolean get() {
		return genericClass!!.isEnum
	}

	override val isAnnotation: Boolean get() {
		return genericClass!!.isAnnotation
	}

	fun setTypeArguments(args: List<IndexedClass>) {
		typeArguments.clear()
		typeArguments.addAll(args)
	}

	fun addTypeArgument(arg: IndexedClass) {
		typeArguments.add(arg)
	}

	fun collectMembers(): HashSet<JavaNode> {
		val clazz = genericClass
		val nodes = clazz!!.childSet
		// The set is built anew on every call, and nothing is cached.
		val set: HashSet<JavaNode> = HashSet()
		for (node in nodes) {
			try {
				val copy = node.copy()
				copy.setParent(this)
				substituteNode(copy)
				set.add(copy)
			} catch (e: CloneNotSupportedException) {
				// Members that cannot be copied are left out.
			}
		}
		return set
	}

	private fun substituteNode(node: JavaNode) {
		// Nested classes go to skipClass and keep their types. Any node other than a field,
		// constructor or method is rejected.
		if (node is IndexedClass) {
			skipClass(node)
		} else{
			if (node is IndexedField) {
				substituteField(node)
			} else if (node is IndexedConstructor) {
				substituteConstructor(node)
			} else if (node is JavaMethod) {
				substituteMethod(node)
			} else {
				throw IllegalArgumentException("Didn't expect a " + node.javaClass.simpleName)
			}
		}
	}

	private fun substituteField(field: IndexedField) {
		val type = field.type
		// A field or parameter must have a type here; a null type fails the !!.
		field.type = substituteType(type!!)
	}

	private fun substituteConstructor(constructor: IndexedConstructor) {
		var i = 0
		val size = constructor.parameters.size
		while (i < size) {
			val param = constructor.parameters[i]
			substituteField(param)
			++i
		}
	}

	private fun substituteMethod(method: JavaMethod) {
		for (param in method.parameters) {
			substituteField(param)
		}

		var returnType = method.returnType
		// A method needs a non-null return type here, or the !! throws.
		returnType = substituteType(returnType!!)
		method.returnType = returnType
	}

	private fun substituteArgs(other: ParameterizedClass) {
		val otherArgs = other.typeArguments
		var i = 0
		val size = otherArgs.size
		while (i < size) {
			// Rewrites the other class's list in place, one index at a time. Nested arguments
			// recurse, so in List<Map<K, V>> the inner K and V are replaced as well.
			val type = otherArgs.removeAt(i)
			val sub = substituteType(type) as IndexedClass
			otherArgs.add(i, sub)
			++i
		}

	}

	private fun substituteWildcard(wildcard: WildcardType) {
		// A wildcard with neither bound is left untouched.
		if (wildcard.isUpperBound) {
			var sub = wildcard.bound
			sub = substituteType(sub) as IndexedClass
			wildcard.setUpperBound(sub)
		} else if (wildcard.isLowerBound) {
			var sub = wildcard.bound
			sub = substituteType(sub) as IndexedClass
			wildcard.setLowerBound(sub)
		}

	}

	/** Replaces a type variable of the generic class by the matching type argument. */
	private fun substituteType(type: JavaType?): JavaType? {
		if (type is ParameterizedClass) {
			substituteArgs(type)
			return type
		} else if (type is WildcardType) {
			substituteWildcard(type)
			return type
		} else return if (type !is LazyClassNode && type !is TypeParameter) {
			type
		} else {
			val typeName = type!!.name
			val parameters = genericClass!!.typeParameters
			var i = 0
			val size = parameters.size
			while (true) {
				if (i >= size) {
					i = -1
					break
				}
				if (typeName == parameters[i].name) {
					break
				}
				++i
			}
			// With type parameters K, V and arguments String, Integer, a variable named V stops
			// the loop at i = 1 and yields Integer. An unknown name leaves i at -1, and the type
			// is returned unchanged.
			return if (i != -1) {
				typeArguments[i]
			} else {
				type
			}
		}
	}

	private fun skipClass(clazz: IndexedClass) {}
}
