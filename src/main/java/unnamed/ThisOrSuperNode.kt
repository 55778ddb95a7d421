package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode

/** `this` or `super` inside a class: a node named so, whose members are those of [classNode]. */
class ThisOrSuperNode(context: JavaContext, val classNode: JavaClass) : JavaNode(context) {

    override fun getChildSet(): Set<JavaNode> = classNode.getChildSet()

    override fun findChild(name: String): JavaNode? = classNode.findChild(name)
}
