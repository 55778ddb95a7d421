/*
 * Models a Java class of the code index as a node whose children are its members. The field,
 * method and nested-class lookups filter getChildSet, which for a class also takes in the members
 * of its superclass chain and for an interface those of its interfaces. The Declared variants and
 * getOwnedMembers keep only the children whose parent is this class. The owner is found lazily
 * through the context from the qualified name, and a class with no superclass set reports a
 * java.lang.Object reference. findChild reads a name that contains parentheses as a method
 * signature and matches it by parameter count.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.Parameterizable
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.getContext
import com.evretor.lang.java.index.getName
import com.evretor.lang.java.index.getParameters
import com.evretor.lang.java.index.getParentNode
import com.evretor.lang.java.index.getQualifiedName
import com.evretor.lang.java.index.setParent
import java.io.File
import java.lang.reflect.Modifier
import java.util.regex.Pattern

/**
 * The same type under another name; the casts in ClassSignatureVisitor refer to this class.
 */
typealias IndexedClass = JavaClass

open class JavaClass constructor(context: JavaContext) : JavaNode(context), JavaType, Cloneable, Parameterizable {
   
  
   /**
    * getChildSet draws members from these only when isInterface holds; for a class they add
    * nothing there.
    */
   open var interfaces = HashSet<JavaClass>(0)
   
  
   /**
    * Cache for parentNode. When the lookup finds nothing it stays null and is tried again on the
    * next read.
    */
   private var owner: JavaNode? = null
   private var superClass: JavaClass? = null
   /**
    * Null until qualifiedName is set; until then the base class's qualified name is used.
    */
   private var qualified: String? = null
   
   override var parentNode: JavaNode?
      get() {
      val qualifiedName = qualified
      // The owner is resolved lazily from the part of the qualified name before the last dot
      if (owner == null && qualifiedName != null && qualifiedName.contains('.')) {
         val context = getContext()
         owner = context.findNode(qualifiedName.substring(0, qualifiedName.lastIndexOf('.')))
      }
      return owner
      }
      set(parent) {
         owner = parent
      }
   override val children: Collection<JavaNode> get() {
      
      return getChildSet()
      
   }
   
  
  
    override fun getChildSet(): Set<JavaNode> {
       return when {
           // Superclass members are added recursively for as long as getSuperClass returns
           // non-null, and set union drops equal duplicates.
           isClass -> super.getChildSet() + (getSuperClass()?.getChildSet() ?: emptySet())
           // An interface merges the members of every superinterface, each recursively. Enums and
           // annotations keep only their own children.
           isInterface -> HashSet<JavaNode>().apply {
               addAll(super.getChildSet())
               for (`interface` in interfaces)
                   addAll(`interface`.getChildSet())
           }
           else -> super.getChildSet()
       }
    }
   /**
    * Compares parents by identity, whereas the Declared getters below use ==.
    */
   open fun getOwnedMembers() = getChildSet().filter { it.getParentNode() === this }.toSet()
   /**
    * Without the interface bit isInterface is false, so a new node counts as a class until its
    * modifiers are set.
    */
   override var modifiers = Modifier.PROTECTED
   override var qualifiedName: String
      get() = qualified ?: super.qualifiedName
      set(value) {
       qualified = value
       // Setting it also renames: "java.util.Map.Entry" gives "Entry", and a name without a dot is
       // kept whole because lastIndexOf returns -1.
       name = value.substring(value.lastIndexOf('.') + 1)
      }
    open var sourceFile: File? = null
   
  
   override fun copy(): JavaClass {
      try {
         val copy = super.copy() as JavaClass
         
         // The collections are cloned shallowly, so adding to the copy's type parameters or
         // interfaces leaves this class unchanged, while the elements stay shared.
         copy.typeParameters = typeParameters.clone() as ArrayList<TypeParameter>
         copy.interfaces = interfaces.clone() as HashSet<JavaClass>
         return copy
      } catch (e: CloneNotSupportedException) {
         e.printStackTrace()
         throw RuntimeException(e)
      }
   }
   
  
      /**
       * Routed through copy, so clone and copy give the same result.
       */
      override fun clone() = copy()
      
    /**
     * Includes inherited fields, because getChildSet does.
     */
    fun getFields() = getChildSet().filterIsInstance<FieldNode>()
   fun getDeclaredFields() = getFields().filter { it.getParentNode() == this }
    fun getConstructors() = getChildSet().filterIsInstance<ConstructorNode>().filter { it.getParentNode() == this }
   fun getMethods() = getChildSet().filterIsInstance<JavaMethod>()
   fun getDeclaredMethods() = getMethods().filter { it.getParentNode() == this }
   fun getNestedClasses() = getChildSet().filterIsInstance<JavaClass>()
   fun getDeclaredNestedClasses() = getNestedClasses().filter { it.getParentNode() == this }
    override var typeParameters = ArrayList<TypeParameter>(0)
   open fun setSuperClass(superClass: JavaClass?) {
      this.superClass = superClass
   }
   open fun getSuperClass(): JavaClass? {
      // With no superclass set, only Object itself gets null: either a node without a parent named
      // "Object", or a node with a parent whose qualified name is java.lang.Object. Every other
      // class gets a new java.lang.Object reference on each call.
      if (superClass != null) return superClass
      if (getParentNode() == null && getName() == "Object"
         || getParentNode() != null && getQualifiedName() == "java.lang.Object"
      ) return null else
         return ClassReference(getContext(), "java.lang.Object")
   }
   fun addInterface(interfaze: JavaClass) {
      interfaces.add(interfaze)
   }
   open val isClass get() = !isInterface && !isAnnotation && !isEnum
   open val isInterface get() = Modifier.isInterface(modifiers)
   /**
    * Annotations and enums are recognised only by the direct superclass name, not by modifiers.
    */
   open val isAnnotation get() = getSuperClass()?.getQualifiedName() == "java.lang.annotation.Annotation"
    open val isEnum get() = getSuperClass()?.getQualifiedName() == "java.lang.Enum"
   open fun getSuperClassName() = getSuperClass()?.getQualifiedName()
   /**
    * Static members, plus a "class" field of type java.lang.Class that is created on each call and
    * given this class as its parent.
    */
   fun getStaticFieldsWithClass(): Collection<JavaNode> {
      val classes = getChildSet().filter { it.isStatic }.toMutableList()
      val klass = FieldNode(context, "class", ClassReference(context, "java.lang.Class"))
      klass.modifiers = Modifier.PUBLIC or Modifier.STATIC
      klass.setParent(this)
      classes.add(klass)
      return classes
     
   }
    fun findMethod(args: String): ParameterizedClass {
       // Each comma-separated name is resolved through the context, and this class is wrapped with
       // those types as type arguments; no method is looked up.
       val names = splitIgnoring(args, " *, *", "<>")
       val types = ArrayList<JavaClass>()
       for (name in names) {
          types.add(context.resolveType(name) as JavaClass)
       }
       return withTypeArguments(types)
    }
    fun withTypeArguments(args: List<JavaClass>): ParameterizedClass {
       return ParameterizedClass(this, args)
    }
   fun addField(field: FieldNode) {
      addChild(field)
   }
    fun addConstructor(constructor: ConstructorNode) {
       addChild(constructor)
    }
    fun addMethod(method: JavaMethod) {
       addChild(method)
    }
    fun findMethod2(name: String): JavaMethod? {
       for (method in getMethods()) {
          if (method.getName() == name) return method
       }
       return null
    }
   override fun findChild(name: String): JavaNode? {
      // "class" is answered with a fresh public static field typed by the context's
      // java.lang.Class rather than with a child.
      if (name == "class") {
         val context = context
         val klass = FieldNode(context, "class", context.findClass("java.lang.Class") as JavaClass)
         klass.modifiers = Modifier.PUBLIC or Modifier.STATIC
         klass.setParent(this)
         return klass
      }
     
      // A plain name finds only non-method members, so a method is reached only through a
      // signature with parentheses, such as "get(int)".
      if (name.indexOf('(') == -1) {
         val node = super.findChild(name)
         return if (node == null || node is JavaMethod) null else node
      }
      return findMethodBySignature(name)
   }
   private fun findMethodBySignature(signature: String): JavaMethod? {
      var name = signature.substring(0, signature.indexOf('('))
     
      val parameterText = signature.substring(signature.indexOf('(') + 1, signature.lastIndexOf(')'))
      
       var methodParameters = StringBuilder(parameterText)
      // Strip the contents of nested parentheses so their commas are not counted
      val methodPattern = Pattern.compile("\\(.+?\\)")
      while (true) {
         val methodMatcher = methodPattern.matcher(methodParameters)
         
         if (!methodMatcher.find()) break
         val start = methodMatcher.start()
          methodParameters = methodParameters.delete(start + 1, findClosingParen(start, methodParameters))
         
      }
      var count = 0
      for (i in methodParameters.indices) {
         if (methodParameters[i] == ',') count++
      }
      // The count is commas plus one, and an empty list stays 0: "f()" gives 0, "f(int)" gives 1
      // and "f(int, long)" gives 2.
      if (count > 0 || methodParameters.length != 0) count++
      for (ref in getMethods()) {
         // The first method whose name and parameter count both match wins. Parameter types are
         // not compared, so overloads with the same number of parameters are not told apart.
         if (ref.getName() == name && ref.getParameters().size == count) return ref
      }
      // When no method has that many parameters, the first method with that name is returned
      // whatever its parameters, or null if there is none.
      return findMethod2(name)
   }
}
