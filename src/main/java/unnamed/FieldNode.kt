/*
 * Represents a field in the index as a name plus a declared type. The modifiers default to
 * private. Child lookups pass through to the type when that type is itself a JavaNode, so
 * navigating through a field reaches its type's members; otherwise the field has no children.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaType
import java.lang.reflect.Modifier

typealias IndexedField = FieldNode

open class FieldNode : JavaNode, Cloneable {
   open var type: JavaType? = null
   constructor(context: JavaContext): super(context) {
      // Every constructor chains here, so private holds unless the four-argument form overwrites
      // it.
      modifiers = Modifier.PRIVATE
   }
   constructor(context: JavaContext, name: String, type: JavaType): this(context) {
      this.name = name
      this.type = type
   }
   constructor(context: JavaContext, name: String, type: JavaType, modifiers: Int): this(context, name, type) {
      this.modifiers = modifiers
   }
   override fun copy(): FieldNode = super.copy() as FieldNode
      override fun clone() = copy()
      override val children: Collection<JavaNode> get() = getChildSet()
   override fun getChildSet(): Set<JavaNode> {
      
      // Copying the property to a local allows the smart cast to JavaNode.
      val type = type
      return if (type is JavaNode) type.getChildSet() else HashSet(0)
   }
   override fun findChild(name: String): JavaNode? {
      
      val node = type
      return if (node is JavaNode) node.findChild(name) else null
   }
    override fun equals(other: Any?): Boolean {
        if (other !is FieldNode) return false
        // Modifiers are not compared, so fields that differ only in modifiers are equal.
        return (name == other.name) && (type == other.type)
    }
   override fun toString(): String {
      // Throws if the type is null.
      return StringBuilder().append(name).append(" : ").append(type!!.name).toString()
   }
}
