/*
 * Models one node in a tree of Java symbols, with an interned name, reflection-style modifier
 * bits, a parent link and a hash set of children. Children are attached through addChild, which
 * sets the child's parent and replaces an equal child. A Mergeable child first absorbs the
 * replaced child's content. Lookups walk downward by name: findByQualifiedName splits on dots and
 * calls findChild for each segment. findChild sends names ending in ')' to an overload match by
 * argument count.
 */
package com.evretor.lang.java.index

import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.lang.Completion
import com.evretor.tree.NodeView
import com.evretor.tree.setNode
import java.lang.reflect.Modifier
import unnamed.JavaNodeView
import unnamed.JavaScope
import unnamed.SourceTextUtils

open class JavaNode(context: JavaContext) : JavaScope(), Completion, Cloneable {

    var context: JavaContext = context
        protected set

    override var name: String = "?"
        get() = field
        set(value) {
            // The setter runs every assigned name through JavaContext.intern and stores its
            // result.
            field = JavaContext.intern(value)
        }

    open var modifiers: Int = 0
    open var parentNode: JavaNode? = null
    override val parent: JavaScope?
        get() = parentNode
    /**
     * Uniqueness follows equals/hashCode below, so two children with the same name and class
     * cannot both be kept.
     */
    private val childSet = HashSet<JavaNode>(0)

    open fun getChildSet(): Set<JavaNode> = childSet

    override val children: Collection<JavaNode> get() = getChildSet()

    open var description: String? = null

    open var isDeprecated: Boolean = false

    override val info: CharSequence?
        get() = label
    open val label: String?
        get() = description

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return copy()
    }

    open val qualifiedName: String
        get() {
            // Recurses up the parents until one is a JavaIndex, which contributes nothing.
            // Example: Foo under package b under package a under the index gives "a.b.Foo". Any
            // chain that ends without a parent throws.
            val `in` = parentNode ?: throw IllegalStateException(name + " does not have a parent")
            return if (`in` !is JavaIndex) `in`.qualifiedName + "." + name else name
        }

    val isStatic: Boolean
        get() = (modifiers and Modifier.STATIC) != 0
    val isPublic: Boolean
        get() = (modifiers and Modifier.PUBLIC) != 0
    val isProtected: Boolean
        get() = (modifiers and Modifier.PROTECTED) != 0

    fun addModifiers(modifier: Int) {
        modifiers = modifiers or modifier
    }

    fun removeModifiers(modifier: Int) {
        // Clears only the given bits. For example, PUBLIC|STATIC (9) with STATIC (8) removed
        // leaves PUBLIC (1).
        modifiers = modifiers and modifier.inv()
    }

    fun addChildren(children: Collection<JavaNode>) {
        for (child in children) { addChild(child) }
    }

    fun addChild(child: JavaNode) {
        // The parent is set even when the child turns out to duplicate an existing one.
        child.parentNode = this
        if (this.childSet.add(child)) return
        // An equal child already exists: a mergeable child takes over its content, then replaces it
        if (child is Mergeable) {
            for (c in children) {
                if (child == c) {
                    (child as Mergeable).merge(c)
                    break
                }
            }
            // HashSet.add keeps an existing equal element, so the old child must be removed first
            // for the new instance to be stored.
            this.childSet.remove(child)
            this.childSet.add(child)
        } else {
            this.childSet.remove(child)
            this.childSet.add(child)
        }
    }

    open fun findChild(name: String): JavaNode? {
        if (name.endsWith(")")) {
            return findMethod(name)
        }
        for (ast in children) {
            if (ast.name == name) return ast
        }
        return null
    }

    // Prefers a method with the same argument count, otherwise the first one with that name
    private fun findMethod(name: String): JavaMethod? {
        // For "foo(int, String)" this gives methodName "foo" and params "int, String", which
        // SourceTextUtils.countArguments then counts.
        val methodName = name.replaceFirst("\\(.*\\)".toRegex(), "")
        val begin = name.indexOf('(') + 1
        val params = name.substring(begin, name.lastIndexOf(')'))
        val params_count = SourceTextUtils.countArguments(params)
        val methods = ArrayList<JavaMethod>()
        for (o in children) {
            if (o is JavaMethod) {
                methods.add(o)
            }
        }
        val filtered = ArrayList<JavaMethod>()
        for (m in methods) {
            if (m.name == methodName) {
                filtered.add(m)
            }
        }
        var matching: JavaMethod? = null
        for (m in filtered) {
            if (m.parameters.size == params_count) {
                matching = m
                break
            }
        }

        // With no overload of matching arity, the first same-named method is returned, and which
        // one that is depends on hash set iteration order.
        return if (matching != null) {
            matching
        } else if (!filtered.isEmpty()) {
            filtered[0]
        } else null
    }

    override fun hasChildren(): Boolean {
        return !children.isEmpty()
    }

    open fun findByQualifiedName(qualifiedName: String): JavaNode? {
        // Trailing empty segments are dropped, so "a.b." looks up a and then b. A missing segment
        // returns null at once.
        val tokens = qualifiedName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var curNode: JavaNode? = null
        for (token in tokens) {
            curNode = if (curNode == null) {
                findChild(token)
            } else {
                curNode.findChild(token)
            }
            if (curNode == null) {
                return null
            }
        }
        return curNode
    }

    override fun toString(): String {
        return name
    }

    override fun asView(appContext: AppContext, reuse: NodeView?): NodeView {
        var view = reuse
        val context = appContext.context

        // A reused view of another type is replaced, while a JavaNodeView is rebound to this node
        // instead of being rebuilt.
        if (view !is JavaNodeView) {
            view = JavaNodeView(context, this)
        } else {
            view.setNode(this)
        }
        return view
    }

    override fun asItemView(appContext: AppContext, convertView: View?): View {
        var view = convertView
        val context = appContext.context

        if (view !is JavaNodeView) {
            view = JavaNodeView(context, this)
        } else {
            view.setNode(this)
        }
        return view
    }

    @Throws(CloneNotSupportedException::class)
    open fun copy(): JavaNode {
        // Object.clone is shallow, so the copy shares childSet and parentNode with this node.
        return super.clone() as JavaNode
    }

    override fun hashCode(): Int {
        // The runtime class is part of the hash, so two nodes with the same name but different
        // classes are not equal.
        val ret = name.hashCode() + this::class.hashCode()
        return ret
    }

    // Nodes count as equal when they have the same name and their hashes (name and class) agree
    override fun equals(other: Any?): Boolean {
        val hash = hashCode()
        if (other !is JavaNode) return false
        val hash2 = other.hashCode()
        return hash == hash2 && name == other.name
    }

    companion object
}
