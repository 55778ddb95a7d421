/*
 * Represents a package whose contents are read from an SQLite class table on demand rather than
 * held in memory. Listing children treats rows whose parent equals this package as classes (with
 * their stored modifiers), and rows nested deeper as one subpackage per next name segment. Lookup
 * by name tries a class row first, then any row that places the name as a package. Name and parent
 * come from the qualified name, and neither can be assigned.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPackage
import com.evretor.lang.java.index.setModifiers

class PackageNode(context: JavaContext, override val qualifiedName: String, private val db: SQLiteDatabase) : JavaPackage(context) {
    /**
     * Both listing accessors re-run the query on every call, so nothing is cached between reads.
     */
    override fun getChildSet(): Set<JavaNode> = queryChildren()

    override val children: Collection<JavaNode> get() = queryChildren()

    /**
     * For qualifiedName java.util the name is util; a name without dots is returned whole.
     */
    override var name: String
        get() = if (!qualifiedName.contains(".")) qualifiedName else qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1)
        set(value) = throw UnsupportedOperationException()

    /**
     * A top-level package has no parent; otherwise the parent is found through the context by the
     * text before the last dot, e.g. java for java.util.
     */
    override var parentNode: JavaNode?
        get() = if (!qualifiedName.contains(".")) null else context.findPackage(qualifiedName.substring(0, qualifiedName.lastIndexOf('.')))
        set(value) = throw UnsupportedOperationException()

    fun queryChildren(): HashSet<JavaNode> {
        val columns = arrayOf(DatabaseSchema.ClassTable.parentColumn, DatabaseSchema.ClassTable.nameColumn, DatabaseSchema.ClassTable.modifiersColumn)
        // The LIKE prefix also matches sibling packages sharing the prefix, such as java.utilx for
        // java.util; the branches in the loop skip those rows.
        val selection = DatabaseSchema.ClassTable.parentColumn + " like ?"
        val args = arrayOf("$qualifiedName%")
        val cursor = db.query(DatabaseSchema.ClassTable.classesTable, columns, selection, args, null, null, null, null)
        val set = HashSet<JavaNode>()
        val parentIndex = cursor.getColumnIndex(DatabaseSchema.ClassTable.parentColumn)
        val nameIndex = cursor.getColumnIndex(DatabaseSchema.ClassTable.nameColumn)
        val modifiersIndex = cursor.getColumnIndex(DatabaseSchema.ClassTable.modifiersColumn)
        cursor.use {
            while (it.moveToNext()) {
                val parent = it.getString(parentIndex)
                if (parent == qualifiedName) {
                    val name = it.getString(nameIndex)
                    val modifiers = it.getInt(modifiersIndex)
                    val child = ClassNode(context, "$parent.$name", db)
                    child.setModifiers(modifiers)
                    set.add(child)
                } else if (parent.startsWith("$qualifiedName.")) {
                    // For package java.util and row parent java.util.concurrent.atomic, this
                    // yields the subpackage java.util.concurrent.
                    var child = parent.substring(qualifiedName.length + 1)
                    if (child.indexOf('.') != -1)
                        child = child.substring(0, child.indexOf('.'))
                    set.add(PackageNode(context, "$qualifiedName.$child", db))
                }
            }
        }
        // a class hides a subpackage of the same name
        val toRemove = ArrayList(set)
        // Iterates over a copy so entries can be removed from set during the scan; only
        // IndexedClass entries cause removals.
        for (toRemoveClass in toRemove) {
            if (toRemoveClass !is IndexedClass) continue
            val iterator = set.iterator()
            while (iterator.hasNext()) {
                val node = iterator.next()
                if (node is PackageNode && node.name == toRemoveClass.name) {
                    iterator.remove()
                }
            }
        }
        return set
    }

    override fun findChild(name: String): JavaNode? {
        val parentName = qualifiedName
        val childName = "$qualifiedName.$name"

        val columns = arrayOf(DatabaseSchema.ClassTable.modifiersColumn)
        val selection = DatabaseSchema.ClassTable.parentColumn + "=? AND " + DatabaseSchema.ClassTable.nameColumn + "=?"
        val args = arrayOf(parentName, name)
        // Limit 1, since only the first matching class row's modifiers are needed.
        val cursor = db.query(DatabaseSchema.ClassTable.classesTable, columns, selection, args, null, null, null, "1")
        val modifiersIndex = cursor.getColumnIndex(DatabaseSchema.ClassTable.modifiersColumn)
        cursor.use {
            if (it.moveToNext()) {
                val child = ClassNode(context, childName, db)
                val modifiers = it.getInt(modifiersIndex)
                child.setModifiers(modifiers)
                return child
            }
        }

        // No class matched, so the name counts as a package if some row has it as parent or lies
        // beneath it; the dot in the pattern keeps java.utilx from matching java.util.
        val selection2 = DatabaseSchema.ClassTable.parentColumn + "=? OR " + DatabaseSchema.ClassTable.parentColumn + " like ?"
        val args2 = arrayOf(childName, "$childName.%")
        val cursor2 = db.query(DatabaseSchema.ClassTable.classesTable, null, selection2, args2, null, null, null, "1")
        cursor2.use {
            if (it.moveToNext()) {
                return PackageNode(context, childName, db)
            }
        }

        return null
    }

    /**
     * Mixes the simple name with the JavaPackage class hash, so a.util and b.util share a hash.
     */
    override fun hashCode(): Int = name.hashCode() + JavaPackage::class.java.hashCode()
}
