/*
 * Supplies the class names for ImportOptimizer by parsing the editor text with an error-tolerant
 * parser and walking the whole tree. From each node it takes the name that could refer to a class.
 * Type references give their simple name, or the leftmost part of a qualified name. Qualifiers of
 * field accesses and qualified names count only when capitalized, and annotations give their name.
 * Type parameters declared on an enclosing class or method are left out.
 */
package unnamed

import com.evretor.editor.java.JavaEditorWindow
import com.evretor.lang.java.legacy.index.ErrorTolerantParser

// The legacy AST (japa.parser 1.0.11) under the names used here
private val QualifiedNameExpr.scope: Node? get() = qualifier
private val EnumDeclaration.scope: Node? get() = null

class ErrorTolerantImportOptimizer(window: JavaEditorWindow) : ImportOptimizer(window) {

    override fun collectClassNames(): MutableSet<String> {
        return collectNames(ErrorTolerantParser.parseText(text.toString())!!)
    }

    /**
     * Recurses through childNodes and merges each subtree's names into one set, so repeated names
     * collapse.
     */
    private fun collectNames(node: Node): MutableSet<String> {
        val names = HashSet<String>()
        nodeName(node)?.let { names.add(it) }
        for (child in node.childNodes) names.addAll(collectNames(child))
        return names
    }

    /**
     * Collects all node types that could possibly refer to a class definition and
     * returns their name or fully qualified name.
     */
    private fun nodeName(node: Node): String? {
        if (node is Type) {
            // Reference types are unwrapped to the type they hold before the class check.
            val type = if (node is ReferenceType) node.type else node
            if (type is ClassOrInterfaceType) {
                if (type.scope != null)
                    // For a scoped type such as Map.Entry, the leftmost qualifier Map is returned.
                    return getOuterQualifier(type)!!.toString()
                if (!isLocallyDeclared(type))
                    return type.name
            }
        } else if (node is QualifiedNameExpr || node is FieldAccessExpr) {
            val qualifier = getOuterQualifier(node)
            if (qualifier != null) {
                if (qualifier is Name) {
                    val name = qualifier.toString()
                    // A lowercase first letter is taken as a variable or package, so System.out
                    // yields System while foo.bar yields nothing.
                    return if (Character.isLowerCase(name.get(0))) null else name
                }
            }
            return null
        } else if (node is AnnotationExpr) {
            return node.name.toString()
        }
        return null
    }

    /**
     * Walks up the parents and returns true when an enclosing class or method declares a type
     * parameter with the same name, such as T in class Box<T>.
     */
    private fun isLocallyDeclared(type: ClassOrInterfaceType): Boolean {
        var parent: Node? = type.parentNode
        while (parent != null) {
            val parameters: List<TypeParameter>? =
                    if (parent is ClassOrInterfaceDeclaration)
                        parent.typeParameters
                    else if (parent is MethodDeclaration)
                        parent.typeParameters
                    else
                        null
            if (parameters != null)
                for (tp in parameters) {
                    if (tp.name == type.name)
                        return true
                }
            parent = parent.parentNode
        }
        return false
    }

    /**
     * Follows the scope chain to its end and returns the leftmost part: for a.b.C, it returns a.
     * Returns null when the node has no scope or is not one of these kinds.
     */
    private fun getOuterQualifier(node: Node): Node? {
        val nextNode = when (node) {
            is QualifiedNameExpr -> node.scope
            is FieldAccessExpr -> node.scope
            is EnumDeclaration -> node.scope
            is ClassOrInterfaceType -> node.scope
            else -> return null
        }
        return if (nextNode != null) {
            getOuterQualifier(nextNode) ?: nextNode
        } else nextNode
    }


}
