/*
 * Shows an outline tree of the class in the linked Java editor. Parsing first turns the editor
 * text into a syntax tree with the legacy parser, then indexes it into a FileIndex kept in
 * parseResult. The root class found there is wrapped in a ClassNode and becomes the tree root.
 * Clicking a tree node uses the same FileIndex to find that node's offset and moves the editor
 * there. Syntax errors, and files without a class, raise ParseException; refresh turns it into a
 * toast and leaves the tree unchanged. JavaNodeComparator orders the members.
 */
package com.evretor.editor.java

import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.legacy.index.JavaParser
import com.evretor.tree.NodeView
import com.evretor.tree.TreeWindow
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.util.Comparator
import unnamed.FileIndex
import unnamed.IndexedClass
import unnamed.IndexedConstructor
import unnamed.IndexedField
import unnamed.JavaScope
import com.evretor.lang.java.index.indexOf
import com.evretor.lang.java.index.ownedMembers
import com.evretor.lang.java.index.rootClass
import unnamed.LegacyJavaParser

class JavaHierarchyWindow(
        @Transient private val editorWindow: JavaEditorWindow): TreeWindow() {

    @Transient
    private var parseResult: FileIndex? = null

    override fun init() {
        super.init()

        title = "Hierarchy"
        setRestorable(false)
        setComparator(JavaNodeComparator())
        refresh()
    }

    fun parse(text: String) {
        // Any Throwable from the legacy parser, errors included, becomes ParseException, so
        // refresh only has to handle one type.
        val unit = try {
            LegacyJavaParser.parse(ByteArrayInputStream(text.toByteArray()))
        } catch (e: Throwable) {
            throw ParseException()
        }
        val parser = JavaParser()
        parseResult = parser.parse(unit, text)
        // A file without a class (empty, or only a package line) has no hierarchy
        val root = parseResult!!.rootClass ?: throw ParseException()
        setRoot(ClassNode(root))
    }

    /**
     * Nodes that are not JavaNode are ignored. If the editor has been closed, the click shows a
     * toast and does nothing else.
     */
    override fun onNodeClick(view: NodeView) {
        val node = view.node
        if (node is JavaNode) {
            if (!editorWindow.isOpen()) {
                Toast.makeText(context, "The editor has been closed", Toast.LENGTH_LONG).show()
                return
            }
            editorWindow.show()
            // A tree root is set only after parse has assigned parseResult, so the assertion holds
            // for clicks on nodes in that tree.
            val offset = parseResult!!.indexOf(node)
            editorWindow.editorView?.goToOffset(offset)
        }
    }

    @UIAction(icon = 2131165347, label = "Refresh")
    fun refresh(): Boolean {
        try {
            parse(editorWindow.text.toString())
        } catch (ignored: ParseException) {
            Toast.makeText(context, "Make sure the source code is syntactically correct", Toast.LENGTH_LONG).show()
        }
        return true
    }

    /**
     * Adapts an IndexedClass to JavaScope for the tree. Its name and view come straight from the
     * class. Its children are the class's owned members, and its parent is the class's parent node
     * cast to JavaScope.
     */
    private inner class ClassNode(private val clazz: IndexedClass): JavaScope() {

        override val children: Collection<JavaScope> get() {
            return clazz.ownedMembers as Collection<JavaScope>
        }

        override val name: String get() {
            return clazz.name
        }

        override fun hasChildren(): Boolean {
            // Reads the owned members again on every call; nothing is cached.
            return !children.isEmpty()
        }

        override val parent: JavaScope? get() {
            return clazz.parentNode as JavaScope?
        }

        override fun asView(appContext: AppContext, view: NodeView?): NodeView {
            return clazz.asView(appContext, view)
        }
    }

    /**
     * Nodes of the same class, or where one is an instance of the other's class, are ordered by
     * name ignoring case. Comparing "abc" with "ABD" gives a negative result. Across unrelated
     * kinds, fields come first, then constructors, then methods: a field against a method returns
     * -1. Any other pair throws IllegalArgumentException naming both classes.
     */
    class JavaNodeComparator: Serializable, Comparator<JavaNode> {

        override fun compare(lhs: JavaNode, rhs: JavaNode): Int {
            return if (lhs.javaClass == rhs.javaClass) {
                String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
            } else if (lhs.javaClass.isInstance(rhs) || rhs.javaClass.isInstance(lhs)) {
                String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
            } else if (lhs is IndexedField) {
                -1
            } else if (rhs is IndexedField) {
                1
            } else if (lhs is IndexedConstructor) {
                -1
            } else if (rhs is IndexedConstructor) {
                1
            } else if (lhs is JavaMethod) {
                -1
            } else if (rhs is JavaMethod) {
                1
            } else {
                throw IllegalArgumentException("Got " + lhs.javaClass.simpleName + " and " + rhs.javaClass.simpleName)
            }
        }

        companion object {

            private const val serialVersionUID = 0L
        }
    }

    /**
     * Signals both a syntax error from the legacy parser and a parsed file that has no class to
     * show.
     */
    class ParseException: Exception() {

        companion object {

            private const val serialVersionUID = 0L
        }
    }

    companion object {

        private const val serialVersionUID = 0L
    }
}

private fun TreeWindow.setRestorable(value: Boolean) {
    isRestorable = value
}
