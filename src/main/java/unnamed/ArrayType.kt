/*
 * Models a Java array type as an indexed class whose simple and qualified names are the component
 * type's names with "[]" appended and can't be assigned; construction gives it an int field named
 * length and java.lang.Object as its superclass.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaPrimitive
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.int

class ArrayType(context: JavaContext, val componentType: JavaType) : IndexedClass(context) {

    override var name: String
        get() = "${componentType.name}[]"
        set(_) = throw UnsupportedOperationException()
    override var qualifiedName: String
        get() = "${componentType.qualifiedName}[]"
        set(_) = throw UnsupportedOperationException()

    /**
     * Starts as an empty list; the setter swaps in the given list reference as is.
     */
    private var typeParameters2 = ArrayList<TypeParameter>(0)

    override var typeParameters: ArrayList<TypeParameter>
        get() = typeParameters2
        set(value) {
            typeParameters2 = value }

    init {
        addField(IndexedField(context, "length", JavaPrimitive.int, 1))
        setSuperClass(LazyClassNode(context, "java.lang.Object"))
    }
}
