/*
 * Models a constructor as an index node named "<init>" that holds its parameter and type-parameter
 * lists. Its text form and hash are built from the parent's name and the parameter types.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.Parameterizable
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.getName
import com.evretor.lang.java.index.getParentNode
import com.evretor.lang.java.index.setName

typealias IndexedConstructor = ConstructorNode

class ConstructorNode(context: JavaContext) : JavaNode(context), Parameterizable {

    init {
        setName("<init>")
    }

    /**
     * Needs a parent node; the result is the parent's name followed by the formatted parameters in
     * parentheses.
     */
    override fun toString(): String = StringBuilder(getParentNode()!!.getName()).append('(').append(JavaMethod.formatParameters(parameters)).append(')').toString()

    override fun hashCode(): Int {
        // Adding the hashes makes the result independent of parameter order; each parameter must
        // have a non-null type.
        var hc = "<init>".hashCode()
        for (p in parameters)
            hc += p.type!!.qualifiedName.hashCode()
        return hc
    }

    var parameters = ArrayList<ParameterVariable>()
    override var typeParameters = ArrayList<TypeParameter>(0)

}
