package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.Parameterizable
import com.evretor.lang.java.index.TypeParameter

typealias IndexedConstructor = ConstructorNode

class ConstructorNode(context: JavaContext) : JavaNode(context), Parameterizable {

    init {
        name = "<init>"
    }

    override fun toString(): String = StringBuilder(parentNode!!.name).append('(').append(JavaMethod.formatParameters(parameters)).append(')').toString()

    override fun hashCode(): Int {
        var hc = "<init>".hashCode()
        for (p in parameters)
            hc += p.type!!.qualifiedName.hashCode()
        return hc
    }

    var parameters = ArrayList<ParameterVariable>()
    override var typeParameters = ArrayList<TypeParameter>(0)

}
