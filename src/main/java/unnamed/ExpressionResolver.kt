/*
 * Resolves a chain of Java expression segments typed at a cursor into index nodes. The constructor
 * parses the whole source with an error-tolerant parser, turns the cursor offset into a line, and
 * keeps the innermost block or class declaration around that line; every later scope lookup walks
 * outward from that node through its parents. resolve(operands) folds a leading package path into
 * one segment, resolves the first segment through local scope, type parameters, imports and the
 * class index, then follows each later segment as an array access or a child of the previous
 * result. If parsing fails, node stays null and scope searches find nothing.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.legacy.index.ErrorTolerantParser
import japa.parser.ast.stmt.BlockStmt
import japa.parser.ast.stmt.CatchClause
import japa.parser.ast.stmt.ExpressionStmt
import japa.parser.ast.stmt.ForStmt
import japa.parser.ast.stmt.ForeachStmt

// The legacy AST (japa.parser 1.0.11) and index members under the names used here
private val ExpressionStmt.member: japa.parser.ast.expr.Expression? get() = expression
/**
 * A for statement without an initializer yields an empty list, so findIn(ForStmt) finds nothing.
 */
private val ForStmt.statements: List<japa.parser.ast.expr.Expression> get() = init.orEmpty()
private val ForeachStmt.declaration: VariableDeclarationExpr get() = variable
private val VariableDeclarationExpr.variables: List<japa.parser.ast.body.VariableDeclarator> get() = vars
private var JavaParameter.varargs: Boolean
    get() = isVarargs
    set(value) { isVarargs = value }
private val JavaClass.superClass: JavaClass? get() = getSuperClass()
/**
 * Unwraps the object held by a lazy class node as a JavaNode; resolve(operands) applies this as
 * its last step.
 */
private val LazyClassNode.resolved: JavaNode? get() = obj as JavaNode?

class ExpressionResolver(private val context: JavaContext, private val offset: Int, private val text: String) {

    // Parsed source; stays null if parsing threw.
    private var unit: CompilationUnit? = null
    // Line of the cursor, compared against node begin and end values; it also decides which block
    // declarations are already visible.
    private var position: Int = 0
    // Innermost enclosing block or class declaration at the cursor line, the start of every scope
    // walk; when null, generateSequence yields nothing, so those walks find nothing.
    private var node: AstNode? = null

    init {
        try {
            val content = SpannableStringBuilder(text)
            // Empty marker span that tracks the cursor offset
            val span = Any()
            // A zero-length span shifts with any insertions or deletions made in content, so
            // reading its start after parseEditable gives the cursor's place in the text that was
            // parsed.
            content.setSpan(span, offset, offset, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            unit = ErrorTolerantParser.parseEditable(content)

            // Takes the line of the character just before the cursor, so a cursor placed right
            // after a line break counts on the line above; one is added to the line index
            // returned.
            position = SpanRangeUtils.lineNumberAt(content.getSpanStart(span) - 1, content) + 1

            node = unit?.findNode(position)
        } catch (e: Exception) {
            // On failure the resolver stays usable, but with unit and node null only import and
            // index lookups can succeed.
            e.printStackTrace()
        }
    }

    // Builds the node for this from the nearest enclosing enum or class declaration, named with
    // its enclosing classes before being looked up through requireClass.
    private fun thisNode(): ThisOrSuperNode? {
        val decl = generateSequence(node) { it.parentNode }
                .find { it is EnumDeclaration || it is ClassOrInterfaceDeclaration }
                ?: return null

        // An enum keeps its simple name; enclosing classes are not prefixed.
        val className = if (decl is EnumDeclaration) {
            decl.name
        } else {
            decl as ClassOrInterfaceDeclaration
            var name = decl.name
            var type: AstNode? = decl.parentNode
            // Each enclosing class is prepended, so nesting A, B, C yields A.B.C; other ancestors
            // such as methods are skipped.
            while (type != null) {
                if (type is ClassOrInterfaceDeclaration) {
                    name = type.name + "." + name
                }
                type = type.parentNode
            }
            name
        }

        val thisNode = ThisOrSuperNode(context, requireClass(className))
        thisNode.name = "this"

        return thisNode
    }

    // Requires an enclosing class whose index entry has a superclass; otherwise the !! calls
    // throw.
    private fun superNode(): ThisOrSuperNode {
        val thisNode = thisNode()!!
        val superNode = ThisOrSuperNode(context, thisNode.classNode.superClass!!)
        superNode.name = "super"

        return superNode
    }

    // Resolves a dotted chain split into segments, such as obj, items, [0], length(); the list may
    // be rewritten in place by collapseQualifiedName.
    fun resolve(operands: MutableList<String>): JavaNode? {
        // Runs first so a package path like java, util, List becomes one segment before lookup.
        collapseQualifiedName(operands)

        var fieldNode: JavaNode? = null
        try {
            for (item in operands) {
                // Empty segments are skipped anywhere in the chain.
                if (item.isEmpty()) continue

                if (fieldNode == null) {
                    // The first segment goes through the full scope and index lookup.
                    fieldNode = resolve(item)
                } else {
                    // A bracketed segment such as [0] or [i] stands for element access, typed from
                    // the array type of the previous node.
                    fieldNode = if (item.matches("\\[.*\\]".toRegex())) {
                        IndexedField(context, "array item", arrayItemType(fieldNode)!!)
                    } else {
                        fieldNode.findChild(item)
                    }

                    // A missing member ends the whole chain with null.
                    if (fieldNode == null) return null
                }
            }
        } catch (e: ClassCastException) {
            // Casts fail here when a segment is not of the expected kind, e.g. indexing a
            // non-array, and the chain then resolves to null.
            return null
        }

        // A lazy class reference is returned as the node it holds.
        return if (fieldNode is LazyClassNode) fieldNode.resolved else fieldNode
    }

    // Resolves one leading segment: an instantiation, a cast, this, super, or a name.
    fun resolve(operand: String): JavaNode? {
        if (operand.startsWith("new ")) {
            // For new Foo(1, 2) the prefix and the parenthesized arguments are dropped, leaving
            // Foo to resolve as a class.
            val str = operand.replaceFirst("^new".toRegex(), "")
                    .replaceFirst("\\(.*\\)".toRegex(), "")
                    .trim { it <= ' ' }

            // The result is wrapped as a value named new whose type is the created class.
            val objectNode = resolve(str) as IndexedClass?
            return IndexedField(context, "new", objectNode!!)
        }

        // Order sets priority: locals, parameters and members visible from the cursor shadow type
        // parameters and imported types, which in turn shadow a bare class-name reference.
        return when {
            // A whole operand like ((String) obj) is a cast; only the type inside the inner
            // parentheses matters.
            operand.matches("\\(\\(.*?\\).*?\\)".toRegex()) -> castNode(operand)
            operand == "this" -> thisNode()
            operand == "super" -> superNode()
            else -> findInScope(operand) ?: resolveNode(operand) ?: resolveClassReference(operand)
        }
    }

    // Folds leading lowercase segments plus the next one into a qualified class name: java, util,
    // List, size() sets the index to 1, builds java.util.List, and if the context knows that class
    // the list becomes java.util.List, size().
    private fun collapseQualifiedName(list: MutableList<String>) {
        val size = list.size
        var firstNonPackageIndex = -1

        for (i in 0..size - 1) {
            if (!isLowerCaseWord(list[i])) {
                firstNonPackageIndex = i - 1
                break
            }
        }

        // The index is -1 when every segment is lowercase or the first is not, and 0 when only the
        // first is, so a one-word package is never folded.
        if (firstNonPackageIndex == -1 || firstNonPackageIndex == 0) {
            return
        }

        val sb = StringBuilder()
        for (i in 0..firstNonPackageIndex) {
            sb.append(list[i])
            sb.append('.')
        }
        sb.deleteCharAt(sb.length - 1) // Delete extra period

        // Append the element after the index, if there is one
        if (firstNonPackageIndex + 1 < list.size) {
            sb.append('.')
            sb.append(list[firstNonPackageIndex + 1])
            // The index now counts the class segment too, so the removal loop drops it along with
            // the package parts.
            firstNonPackageIndex++
        }

        // Let's see if we can find a context register class of the match
        val qualifiedName = sb.toString()
        // Only a name the context knows replaces the segments; otherwise the list is left
        // unchanged.
        if (context.hasClass(qualifiedName)) {
            for (i in 0..firstNonPackageIndex) {
                list.removeAt(0)
            }
            list.add(0, sb.toString())
        }
    }

    // True for the empty string as well; any digit, underscore, dot or parenthesis makes it false.
    private fun isLowerCaseWord(s: String): Boolean {
        for (i in 0..s.length - 1) {
            if (!Character.isLowerCase(s[i])) {
                return false
            }
        }
        return true
    }

    // Deepest type body or class declaration whose range contains the position
    private fun AstNode.findNode(i: Int): AstNode? {
        fun AstNode.findInChildren(i: Int): AstNode? {
            return childNodes?.firstNotNullOfOrNull { it.findNode(i) }
        }

        // Descendants are searched depth-first before the direct children are tested, so the
        // deepest match wins; both range ends are inclusive and the receiver itself is never
        // tested.
        return findInChildren(i) ?: childNodes?.find {
            (it is BlockStmt || it is ClassOrInterfaceDeclaration)
                    && i >= it.begin && i <= it.end
        }
    }

    // Type parameters in scope are tried before imports, so a T declared on the enclosing method
    // or class is not taken for a class named T.
    private fun resolveNode(s: String): JavaNode? {
        // Type parameter
        findTypeParameter(s)?.let { return it }

        val qualifiedName = ImportResolver.resolve(context, text, s)
        return context.findNode(qualifiedName)
    }

    // The cast throws when the name resolves to anything other than an IndexedClass.
    private fun requireClass(name: String): IndexedClass {
        return resolveNode(name) as IndexedClass
    }

    // Looks up a type from its source text; a bare name the context returns only as a lazy class
    // node is checked against type parameters first, then requalified through findQualifiedName,
    // keeping the bare name when that finds nothing.
    private fun resolveType(s: String): JavaType {
        val qualifiedName = ImportResolver.resolve(context, text, s)
        val type = context.findType(qualifiedName)

        if (type is LazyClassNode && !s.contains(".")) {
            findTypeParameter(s)?.let { return it }

            val qualified = context.findQualifiedName(s) ?: s
            return LazyClassNode(context, qualified)
        }

        return type
    }

    // Walks outward from the cursor, so a method's T shadows a class's T of the same name.
    private fun findTypeParameter(s: String): TypeParameter? {
        return generateSequence(node) { it.parentNode }.firstNotNullOfOrNull {
            when (it) {
                is ClassOrInterfaceDeclaration -> findTypeParameterIn(s, it.typeParameters)
                is ConstructorDeclaration -> findTypeParameterIn(s, it.typeParameters)
                is MethodDeclaration -> findTypeParameterIn(s, it.typeParameters)
                else -> null
            }
        }
    }

    private fun findTypeParameterIn(s: String, list: List<AstTypeParameter>?): TypeParameter? {
        return list?.find { it.name == s }
                ?.let {
                    TypeParameter(context).also { param ->
                        param.name = it.name
                        // Bounds are resolved from their source text in declaration order, each of
                        // which must be an indexed class.
                        for (bound in it.bounds) {
                            param.addBound(requireClass(bound.toString()))
                        }
                    }
                }
    }

    // Falls back to the context's qualified-name lookup for a simple class name, returning a lazy
    // reference, or null if unknown.
    private fun resolveClassReference(s: String): JavaNode? {
        val qualified = context.findQualifiedName(s)
        return qualified?.let { LazyClassNode(context, it) }
    }

    // Element type of the array held by a field or returned by a method; a non-array type fails
    // the cast, which resolve(operands) turns into null.
    private fun arrayItemType(node: JavaNode): JavaType? {
        val node2 = when (node) {
            is IndexedField -> node.type
            is JavaMethod -> node.returnType
            else -> throw IllegalStateException("We shouldn't be able to reach here")
        }

        return (node2 as ArrayType).componentType
    }

    private fun castNode(operand: String): IndexedField {
        // Group 1 is the text inside the inner parentheses, so ((List) x) yields List.
        val s = Regex("\\(\\((.*?)\\).*?\\)").find(operand)!!.groupValues[1]
        val type = resolveType(s)

        return IndexedField(context, "cast", type)
    }

    // Scopes are searched from innermost outward and the first hit wins, so a local shadows a
    // parameter, which shadows a field of the enclosing class.
    private fun findInScope(s: String): JavaNode? {
        return generateSequence(node) { it.parentNode }
                .firstNotNullOfOrNull {
                    try {
                        when (it) {
                            is BlockStmt -> findIn(s, it)
                            is ClassOrInterfaceDeclaration -> findIn(s, it)
                            is ConstructorDeclaration -> findIn(s, it)
                            is MethodDeclaration -> findIn(s, it)
                            is ForStmt -> findIn(s, it)
                            is ForeachStmt -> findIn(s, it)
                            is EnumDeclaration -> findIn(s, it)
                            is CatchClause -> findIn(s, it)
                            else -> null
                        }
                    } catch (e: Exception) {
                        // A failure inside one scope is logged and treated as a miss, so the
                        // search continues in outer scopes.
                        e.printStackTrace()
                        null
                    }
                }
    }

    // Uses the type of the whole declaration, so in int a, b both names get int.
    private fun fieldIn(s: String, decl: VariableDeclarationExpr): IndexedField? {
        return decl.variables
                .find { it.id.name == s }
                ?.let { decl.type.toString() }
                ?.let { IndexedField(context, s, resolveType(it)) }
    }

    // Only direct child declarations that begin on or before the cursor line count, so a local
    // declared later in the block is not visible, and declarations nested in inner statements are
    // not searched here.
    private fun findIn(s: String, body: BlockStmt): IndexedField? {
        return body.childNodes
                .filter { it.begin <= position && it is ExpressionStmt }
                .firstNotNullOfOrNull {
                    ((it as ExpressionStmt).member as? VariableDeclarationExpr)?.let { decl -> fieldIn(s, decl) }
                }
    }

    // Covers variables declared in the for initializer, e.g. int i = 0.
    private fun findIn(s: String, block: ForStmt): IndexedField? {
        return block.statements
                .filterIsInstance<VariableDeclarationExpr>()
                .firstNotNullOfOrNull { fieldIn(s, it) }
    }

    // The loop variable of an enhanced for.
    private fun findIn(s: String, stmt: ForeachStmt): IndexedField? {
        return fieldIn(s, stmt.declaration)
    }

    private fun findIn(s: String, decl: ClassOrInterfaceDeclaration): JavaNode? {
        return findInMembers(s, decl.members)
    }

    private fun findIn(s: String, decl: EnumDeclaration): JavaNode? {
        return findInMembers(s, decl.members)
    }

    // An operand containing a parenthesis is treated as a call, so size() looks up a method named
    // size, while a plain name looks up fields only.
    private fun findInMembers(s: String, members: List<BodyDeclaration>): JavaNode? {
        val method = s.indexOf('(') != -1
        val identifierName = if (method) s.substring(0, s.indexOf('(')) else s

        for (member in members) {
            if (!method && member is FieldDeclaration) {
                if (member.variables.any { it.id.name == identifierName }) {
                    return IndexedField(context, identifierName, resolveType(member.type.toString()))
                }
                continue
            }

            // We could receive a method call as a member
            if (method && member is MethodDeclaration && member.name == identifierName) {
                // The first method with that name is taken regardless of arguments, and the result
                // carries only its name and return type.
                return JavaMethod(context).also { javaMethod ->
                    javaMethod.name = identifierName
                    javaMethod.returnType = resolveType(member.type.toString())
                }
            }
        }

        return null
    }

    private fun findIn(s: String, decl: ConstructorDeclaration): JavaParameter? {
        return findParameterIn(s, decl.parameters)
    }

    private fun findIn(s: String, decl: MethodDeclaration): JavaParameter? {
        return findParameterIn(s, decl.parameters)
    }

    // Only the first caught type is used for the parameter's type.
    private fun findIn(s: String, holder: CatchClause): JavaParameter? {
        val p = holder.except
        return if (p.id.name == s) JavaParameter(context, s, resolveType(p.types[0].toString())) else null
    }

    // The first parameter with that name wins.
    private fun findParameterIn(s: String, parameters: MutableList<Parameter>): JavaParameter? {
        return parameters.firstNotNullOfOrNull { toParameter(s, it) }
    }

    // Keeps the varargs flag from the declaration.
    private fun toParameter(s: String, p: Parameter): JavaParameter? {
        return if (p.id.name == s) {
            JavaParameter(context, s, resolveType(p.type.toString()))
                    .also { it.varargs = p.isVarargs }
        } else null
    }
}
