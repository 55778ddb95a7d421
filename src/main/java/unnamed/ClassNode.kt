package unnamed

import android.database.sqlite.SQLiteDatabase
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.TypeParameter
import java.io.File

/**
 * A class of an index database. Callers set its modifiers; the rest of its `classes` row and its
 * members (constructors, fields, methods and nested classes) are read when first needed.
 */
class ClassNode(context: JavaContext, qualifiedName: String, private val db: SQLiteDatabase) : JavaClass(context) {

    private var loaded = false

    init {
        this.qualifiedName = qualifiedName
    }

    @Synchronized
    private fun load() {
        if (loaded) return
        loaded = true
        val qualifiedName = qualifiedName
        val parent = qualifiedName.substring(0, qualifiedName.lastIndexOf('.'))
        db.query(DatabaseSchema.ClassTable.classesTable, null,
                DatabaseSchema.ClassTable.parentColumn + "=? AND " + DatabaseSchema.ClassTable.nameColumn + "=?",
                arrayOf(parent, name), null, null, null, "1").use { cursor ->
            if (cursor.moveToNext()) {
                super.typeParameters = IndexStore.parseTypeParams(context,
                        cursor.getString(cursor.getColumnIndex(DatabaseSchema.ClassTable.typeParamsColumn)) ?: "")
                val superClass = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ClassTable.superClassColumn))
                if (!superClass.isNullOrEmpty()) setSuperClass(context.resolveType(superClass) as JavaClass)
                val interfaceNames = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ClassTable.interfacesColumn)) ?: ""
                for (interfaceName in SourceTextUtils.splitIgnoring(interfaceNames, ", ", "<>")) {
                    if (interfaceName.isNotEmpty()) super.interfaces.add(context.resolveType(interfaceName) as JavaClass)
                }
                super.description = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ClassTable.docColumn))
                super.isDeprecated = cursor.getInt(cursor.getColumnIndex(DatabaseSchema.ClassTable.deprecatedColumn)) != 0
                val file = cursor.getString(cursor.getColumnIndex(DatabaseSchema.ClassTable.fileColumn))
                if (!file.isNullOrEmpty()) sourceFile = File(file)
            }
        }
        IndexStore.loadConstructors(context, qualifiedName, db).forEach { addChild(it) }
        IndexStore.loadFields(context, qualifiedName, db).forEach { addChild(it) }
        IndexStore.loadMethods(context, qualifiedName, db).forEach { addChild(it) }
        // nested classes
        db.query(DatabaseSchema.ClassTable.classesTable,
                arrayOf(DatabaseSchema.ClassTable.nameColumn, DatabaseSchema.ClassTable.modifiersColumn),
                DatabaseSchema.ClassTable.parentColumn + "=?", arrayOf(qualifiedName),
                null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val nested = ClassNode(context, qualifiedName + "." + cursor.getString(0), db)
                nested.modifiers = cursor.getInt(1)
                addChild(nested)
            }
        }
    }

    override fun getChildSet(): Set<JavaNode> {
        load()
        return super.getChildSet()
    }

    override fun getSuperClass(): JavaClass? {
        load()
        return super.getSuperClass()
    }

    override var interfaces: HashSet<JavaClass>
        get() {
            load()
            return super.interfaces
        }
        set(value) {
            super.interfaces = value
        }

    override var typeParameters: ArrayList<TypeParameter>
        get() {
            load()
            return super.typeParameters
        }
        set(value) {
            super.typeParameters = value
        }

    override var description: String?
        get() {
            load()
            return super.description
        }
        set(value) {
            super.description = value
        }

    override var isDeprecated: Boolean
        get() {
            load()
            return super.isDeprecated
        }
        set(value) {
            super.isDeprecated = value
        }
}
