/*
 * Represents a class known only by its qualified name, and takes its structure from whatever the
 * context resolves for that name on first use. The simple name and modifiers are set right away in
 * init. Parent, type parameters, interfaces, kind flags, superclass and children are read from the
 * resolved object. They fall back to null, empty or false when that object is not a JavaNode or
 * IndexedClass. The setters for parent, type parameters, interfaces and superclass throw, so these
 * parts can only be read.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.getParentNode
import com.evretor.lang.java.index.setModifiers
import com.evretor.lang.java.index.setName
import com.evretor.lang.java.index.superClass
import com.evretor.lang.java.index.superClassName

typealias ClassReference = LazyClassNode

class LazyClassNode(context: JavaContext, qualifiedName: String) : IndexedClass(context) {
    override var qualifiedName: String = qualifiedName

    // Resolved on first access; falls back to java.lang.Object when the name is unknown
    val obj: Any? by lazy { context.lookup(this.qualifiedName) ?: context.lookup("java.lang.Object") }

    init {
        setModifiers(1)
        // The simple name is the text after the last dot, so "java.util.Map" gives "Map". A name
        // with no dot is used whole.
        val dotIndex = qualifiedName.lastIndexOf('.')
        if (dotIndex != -1) {
            setName(qualifiedName.substring(dotIndex + 1))
        } else {
            setName(qualifiedName)
        }
    }

    /**
     * Goes through getChildSet, so it follows the resolved object and is empty when that object is
     * not a JavaNode.
     */
    override val children: Collection<JavaNode> get() {
        return getChildSet()
    }

    private fun asJavaNode(): JavaNode? {
        return obj as? JavaNode
    }

    private fun asClassNode(): IndexedClass? {
        return obj as? IndexedClass
    }

    override var parentNode: JavaNode?
        get() {
        return asJavaNode()?.getParentNode()
    }
        set(node) {
            throw UnsupportedOperationException()
        }

    override var typeParameters: ArrayList<TypeParameter>
        get() = asClassNode()?.typeParameters ?: ArrayList(0)
        set(list) {
            throw UnsupportedOperationException()
        }

    override var interfaces: HashSet<IndexedClass>
        get() = asClassNode()?.interfaces ?: HashSet(0)
        set(set) {
            throw UnsupportedOperationException()
        }

    /**
     * Derived by elimination: when the resolved object is not an IndexedClass, the other three
     * flags default to false, so this reports true.
     */
    override val isClass: Boolean
        get() = !isInterface && !isAnnotation && !isEnum
    override val isInterface: Boolean
        get() = asClassNode()?.isInterface ?: false
    override val isAnnotation: Boolean
        get() = asClassNode()?.isAnnotation ?: false

    override val isEnum: Boolean
        get() = asClassNode()?.isEnum ?: false

    /**
     * Reads the superclass of the resolved node rather than storing one of its own, which is why
     * setSuperClass throws.
     */
    override fun getSuperClass(): IndexedClass? = asClassNode()
        ?.superClass

    override fun setSuperClass(superClass: IndexedClass?) {
        throw UnsupportedOperationException()
    }

    override fun getSuperClassName(): String? = asClassNode()
        ?.superClassName

    override fun getChildSet(): Set<JavaNode> {
        return asJavaNode()?.getChildSet() ?: emptySet()
    }

    override fun getOwnedMembers(): Set<JavaNode> {
        return asClassNode()?.getOwnedMembers() ?: emptySet()
    }

    override fun findChild(name: String): JavaNode? {
        return asJavaNode()?.findChild(name)
    }
}
