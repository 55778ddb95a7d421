/*
 * Collects the classes, imports and parser nodes found in one source text, and registers each
 * class in the index under its package.
 */
package unnamed

import android.annotation.TargetApi
import android.os.Build
import com.github.javaparser.ast.Node
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaImport
import com.evretor.lang.java.index.JavaIndex
import com.evretor.lang.java.index.JavaNode

/** Index of the classes declared in a piece of source code. */
@TargetApi(Build.VERSION_CODES.N)
class JavaSourceIndex(context: JavaContext, private val sourceText: CharSequence) : JavaIndex()
{
	var packageName: String? = null
		get() {
			// An unset package falls back to "default", so the !! in addClass cannot throw.
			return field ?: "default"
		}
	val classes: ArrayList<IndexedClass>
	private val imports: MutableSet<JavaImport> = HashSet()
	private val nodeMap: MutableMap<JavaNode, Node> = HashMap()

	init {
		this.context = context
		name = "source code"
		classes = ArrayList(1)
	}

	fun addImport(imp: JavaImport) {
		imports.add(imp)
	}

	fun addClass(clazz: IndexedClass) {
		classes.add(clazz)
		val packageName = this.packageName!!
		registerClass(packageName, clazz)
		// The index name follows the latest added class, for example "default.Foo" when no package
		// is set.
		name = packageName + "." + clazz.name
	}

	fun getFirstClass(): IndexedClass? {
		// Returns null when no class has been added yet.
		return if (classes.size > 0) classes[0] else null
	}

	fun putNode(key: JavaNode, node: Node) {
		nodeMap.put(key, node)
	}
}
