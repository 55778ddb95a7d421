package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.TypeParameter

typealias ClassReference = LazyClassNode

class LazyClassNode(context: JavaContext, qualifiedName: String) : IndexedClass(context) {
    override var qualifiedName: String = qualifiedName

    // Resolved on first access; falls back to java.lang.Object when the name is unknown
    val obj: Any? by lazy { context.findNode(this.qualifiedName) ?: context.findNode("java.lang.Object") }

    init {
        modifiers = 1
        val dotIndex = qualifiedName.lastIndexOf('.')
        if (dotIndex != -1) {
            name = qualifiedName.substring(dotIndex + 1)
        } else {
            name = qualifiedName
        }
    }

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
        get() = asJavaNode()?.parentNode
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

    override val isClass: Boolean
        get() = !isInterface && !isAnnotation && !isEnum
    override val isInterface: Boolean
        get() = asClassNode()?.isInterface ?: false
    override val isAnnotation: Boolean
        get() = asClassNode()?.isAnnotation ?: false

    override val isEnum: Boolean
        get() = asClassNode()?.isEnum ?: false

    override fun getSuperClass(): IndexedClass? = asClassNode()?.getSuperClass()

    override fun setSuperClass(superClass: IndexedClass?) {
        throw UnsupportedOperationException()
    }

    override fun getSuperClassName(): String? = asClassNode()?.getSuperClassName()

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
