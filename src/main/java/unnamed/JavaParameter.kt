package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaType

/** A parameter is just like a field except it has a variable arity flag. */
typealias ParameterVariable = JavaParameter

class JavaParameter : IndexedField
{
	constructor(context: JavaContext)
	: super(context)

	constructor(context: JavaContext, name: String?, type: JavaType)
	: super(context, name ?: "?", type)

	var isVarargs = false
	override var type: JavaType? = null
		get() {
			val type = field
			return if (isVarargs && type != null) {
				ArrayType(context, type)
			} else {
				type
			}
		}

	override fun hashCode(): Int {
		return name.hashCode() + (type?.hashCode() ?: 0)
	}
}
