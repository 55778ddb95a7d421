/*
 * Indexes one parsed source file: its package, imports, the classes declared in it, and a map from
 * index nodes back to AST nodes so a declaration can be located in the file text. Adding a class
 * also registers it in the inherited index under the package name.
 */
package unnamed

import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaImport
import com.evretor.lang.java.index.JavaIndex
import com.evretor.lang.java.index.JavaNode

class FileIndex(context: JavaContext,
                private val text: CharSequence) : JavaIndex() {

    private val imports = HashSet<JavaImport>()
    var packageName: String? = null
        get() = field ?: "default"
    private val nodes = HashMap<JavaNode, AstNode>()

    val classes = ArrayList<IndexedClass>(1)
    val firstClass: IndexedClass?
        get() = if (classes.size > 0) classes[0] else null

    fun registerNode(key: JavaNode, node: AstNode) {
        nodes[key] = node
    }

    fun addNode(key: JavaNode, node: AstNode) = registerNode(key, node)

    /**
     * Returns a character offset into text, not a column: from the node's line start it steps
     * forward until the tab-aware column reaches beginColumn - 1, e.g. a tab-indented line with
     * beginColumn 9 stops one character in; -1 for unregistered nodes.
     */
    fun getColumn(node: JavaNode): Int {
        val node2 = nodes[node]

        if (node2 != null) {
            var index = findLineStart(node2.begin - 1, text)
            val targetColumn = node2.beginColumn

            // A tab advances the column by 8
            var column = 0
            while (column < targetColumn - 1) {
                if (text[index] == '\t') {
                    column += 8
                } else {
                    column++
                }

                index++
            }

            return index
        }

        return -1
    }

    private fun findLineStart(line: Int, text: CharSequence) = SpanRangeUtils.lineStartOffset(line, text)

    init {
        this.context = context
        name = "source code"
    }

    fun addImport(imp: JavaImport) {
        imports.add(imp)
    }

    fun addClass(clazz: IndexedClass) {
        classes.add(clazz)
        val pkg = packageName!!
        addClass(pkg, clazz)
        // The index name follows the most recently added class.
        name = pkg + "." + clazz.name
    }
}
