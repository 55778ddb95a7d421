/*
 * Stores a Java code index in a SQLite database with five tables: classes, constructors, fields,
 * methods and file timestamps. openDatabase creates the file or rebuilds it when its schema
 * version is out of date. saveClass writes one class row, then recursively writes its
 * constructors, fields, methods and nested classes. The load and read pairs rebuild members from
 * rows keyed by the parent's qualified name. Type parameter and parameter lists are stored as
 * comma-separated text by the format functions and read back by the parse functions, so each pair
 * must agree on that layout. removeClass is the one deletion path, shared by saveClass,
 * removeStaleFiles and removeClassesForFile.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.TypeParameter
import com.evretor.lang.java.index.WildcardType
import com.evretor.lang.java.index.bounds
import com.evretor.lang.java.index.constructors
import com.evretor.lang.java.index.declaredFields
import com.evretor.lang.java.index.declaredMethods
import com.evretor.lang.java.index.declaredNestedClasses
import com.evretor.lang.java.index.setDescription
import com.evretor.lang.java.index.setModifiers
import com.evretor.lang.java.index.setName
import com.evretor.lang.java.index.setParameters
import com.evretor.lang.java.index.setReturnType
import com.evretor.lang.java.index.setType
import com.evretor.lang.java.index.setTypeParameters
import com.evretor.lang.java.index.superClassName
import java.io.File

/**
 * Allows loading and saving of [IndexedClass]es.
 */
object IndexStore {
    /**
     * Classes are keyed by parent plus simple name. The parent holds everything before the last
     * dot of the qualified name, so a nested class's parent is its enclosing class's qualified
     * name. removeClass relies on this to find nested classes with parent=?. The file column holds
     * an absolute path, or an empty string when there is no source file.
     */
    private val classesTableSql = "CREATE TABLE " + DatabaseSchema.ClassTable.classesTable + " (" +
            DatabaseSchema.ClassTable.parentColumn + " VARCHAR(255), " +
            DatabaseSchema.ClassTable.nameColumn + " VARCHAR(255), " +
            DatabaseSchema.ClassTable.modifiersColumn + " INTEGER, " +
            DatabaseSchema.ClassTable.typeParamsColumn + " VARCHAR(255), " +
            DatabaseSchema.ClassTable.superClassColumn + " VARCHAR(255), " +
            DatabaseSchema.ClassTable.interfacesColumn + " VARCHAR(255), " +
            DatabaseSchema.ClassTable.docColumn + " TEXT, " +
            DatabaseSchema.ClassTable.deprecatedColumn + " INTEGER, " +
            DatabaseSchema.ClassTable.fileColumn + " TEXT, PRIMARY KEY(" +
            DatabaseSchema.ClassTable.parentColumn + ", " +
            DatabaseSchema.ClassTable.nameColumn + ") )"

    /**
     * Constructors have no name, so their key is the parent class plus the formatted parameter
     * text. Two constructors whose formatted text is identical share one row under the
     * replace-on-conflict insert.
     */
    private val constructorsTableSql = "CREATE TABLE " + DatabaseSchema.ConstructorTable.constructorsTable + " (" +
            DatabaseSchema.ConstructorTable.parentColumn + " VARCHAR(255), " +
            DatabaseSchema.ConstructorTable.modifiersColumn + " INTEGER, " +
            DatabaseSchema.ConstructorTable.typeParamsColumn + " VARCHAR(255), " +
            DatabaseSchema.ConstructorTable.parametersColumn + " VARCHAR(255), " +
            DatabaseSchema.ConstructorTable.docColumn + " TEXT, " +
            DatabaseSchema.ConstructorTable.deprecatedColumn + " INTEGER, PRIMARY KEY(" +
            DatabaseSchema.ConstructorTable.parentColumn + ", " +
            DatabaseSchema.ConstructorTable.parametersColumn + ") )"

    /**
     * Fields are keyed by parent and name, so a field saved again under the same class and name
     * replaces the earlier row.
     */
    private val fieldsTableSql = "CREATE TABLE " + DatabaseSchema.FieldTable.fieldsTable + " (" +
            DatabaseSchema.FieldTable.parentColumn + " VARCHAR(255), " +
            DatabaseSchema.FieldTable.nameColumn + " VARCHAR(255), " +
            DatabaseSchema.FieldTable.modifiersColumn + " INTEGER, " +
            DatabaseSchema.FieldTable.typeColumn + " VARCHAR(255), " +
            DatabaseSchema.FieldTable.docColumn + " TEXT, " +
            DatabaseSchema.FieldTable.deprecatedColumn + " INTEGER, PRIMARY KEY(" +
            DatabaseSchema.FieldTable.parentColumn + ", " +
            DatabaseSchema.FieldTable.nameColumn + ") )"

    /**
     * The formatted parameter text is part of the key, so overloads of one name get separate rows.
     * Parameter names are included in that text.
     */
    private val methodsTableSql = "CREATE TABLE " + DatabaseSchema.MethodTable.methodsTable + " (" +
            DatabaseSchema.MethodTable.parentColumn + " VARCHAR(255), " +
            DatabaseSchema.MethodTable.nameColumn + " VARCHAR(255), " +
            DatabaseSchema.MethodTable.modifiersColumn + " INTEGER, " +
            DatabaseSchema.MethodTable.typeParamsColumn + " VARCHAR(255), " +
            DatabaseSchema.MethodTable.parametersColumn + " VARCHAR(255), " +
            DatabaseSchema.MethodTable.returnTypeColumn + " VARCHAR(255), " +
            DatabaseSchema.MethodTable.docColumn + " TEXT, " +
            DatabaseSchema.MethodTable.deprecatedColumn + " INTEGER, PRIMARY KEY(" +
            DatabaseSchema.MethodTable.parentColumn + ", " +
            DatabaseSchema.MethodTable.nameColumn + ", " +
            DatabaseSchema.MethodTable.parametersColumn + ") )"

    /**
     * The file path is the primary key, with an integer time beside it. In this object, only
     * createTables touches this table.
     */
    private val timestampsTableSql = "CREATE TABLE " + DatabaseSchema.TimestampTable.timestampsTable + " (" +
            DatabaseSchema.TimestampTable.fileColumn + " TEXT PRIMARY KEY, " +
            DatabaseSchema.TimestampTable.timeColumn + " INTEGER )"

    /**
     * Must run once on a fresh database, as openDatabase does for a new file: plain CREATE TABLE
     * and CREATE INDEX statements fail if the objects already exist. Each member table gets an
     * index on its parent column, which serves the parent=? lookups in the loaders and in
     * removeClass.
     */
    fun createTables(db: SQLiteDatabase) {
        db.execSQL(classesTableSql)
        db.execSQL("CREATE INDEX class_index ON " + DatabaseSchema.ClassTable.classesTable + "(" +
                DatabaseSchema.ClassTable.parentColumn + ")")

        db.execSQL(constructorsTableSql)
        db.execSQL("CREATE INDEX constructor_index ON " + DatabaseSchema.ConstructorTable.constructorsTable + "(" +
                DatabaseSchema.ConstructorTable.parentColumn + ")")

        db.execSQL(fieldsTableSql)
        db.execSQL("CREATE INDEX field_index ON " + DatabaseSchema.FieldTable.fieldsTable + "(" +
                DatabaseSchema.FieldTable.parentColumn + ")")

        db.execSQL(methodsTableSql)
        db.execSQL("CREATE INDEX method_index ON " + DatabaseSchema.MethodTable.methodsTable + "(" +
                DatabaseSchema.MethodTable.parentColumn + ")")

        db.execSQL(timestampsTableSql)
        db.execSQL("CREATE INDEX timestamp_index ON " + DatabaseSchema.TimestampTable.timestampsTable + "(" +
                DatabaseSchema.TimestampTable.fileColumn + ")")
    }

    /**
     * Opens the database file, creating the necessary tables if any are missing.
     * This method adjusts flags to include `SQLiteDatabase.CREATE_IF_NECESSARY`.
     *
     * @param databaseFile the file containing the database.
     * @param flags the flags used to open the database.
     * @return the database opened, or created if it didn't exist.
     */
    fun openDatabase(databaseFile: File, flags: Int): SQLiteDatabase {
        // Only converts the file to its path and delegates, so both overloads behave the same.
        val path = databaseFile.path
        return openDatabase(path, flags)
    }

    fun openDatabase(databasePath: String, flags: Int): SQLiteDatabase {
        // Existence must be checked before opening: CREATE_IF_NECESSARY creates the file, so after
        // the open call a new database could not be told apart from an old one.
        val fileExists = File(databasePath).exists()
        val db = SQLiteDatabase.openDatabase(databasePath, null,
                SQLiteDatabase.CREATE_IF_NECESSARY or flags)
        db.execSQL("PRAGMA case_sensitive_like = true")
        if (!fileExists) {
            // A new file is stamped with the current schema version before its tables are created,
            // so the next open passes isVersionCurrent.
            db.version = DatabaseSchema.schemaVersion
            createTables(db)
        } else {
            // An existing file with any other version is deleted and opened again. On the
            // recursive call the file no longer exists, so it takes the fresh-file branch and
            // builds the current schema.
            if (!isVersionCurrent(db)) {
                SQLiteDatabase.deleteDatabase(File(databasePath))
                return openDatabase(databasePath, flags)
            }
       }
        return db
    }

    /**
     * Checks if the version of the database is current.
     *
     * @return `true` if the version is current, else `false`.
     */
    fun isVersionCurrent(db: SQLiteDatabase): Boolean {
        // Any difference from schemaVersion counts as stale, whether the stored version is older
        // or newer.
        return db.version == DatabaseSchema.schemaVersion
    }

    /**
     * Removes classes whose source files no longer exist from the database.
     */
    fun removeStaleFiles(db: SQLiteDatabase) {
        // Only the key columns and file path are read, enough to rebuild each qualified name and
        // test whether its file exists.
        val columns = arrayOf(DatabaseSchema.ClassTable.parentColumn,
                DatabaseSchema.ClassTable.nameColumn, DatabaseSchema.ClassTable.fileColumn)
        val cursor = db.query(DatabaseSchema.ClassTable.classesTable, columns, null, null, null, null, null, null)
        val nameIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.nameColumn)
        val parentIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.parentColumn)
        val fileIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.fileColumn)

        // All removals run in one transaction, so an exception part way through leaves none of
        // them committed.
        db.beginTransaction()
        try {
            while (cursor.moveToNext()) {
                val file = cursor.getString(fileIdx)
                // Rows with an empty path come from classes saved without a source file, and this
                // method never removes them. Only non-empty paths that no longer exist on disk
                // trigger removal.
                if (!file.isEmpty() && !File(file).exists()) {
                    val name = cursor.getString(nameIdx)
                    val parent = cursor.getString(parentIdx)

                    // Rebuilds the qualified name from its two stored halves, e.g. parent "a.b"
                    // and name "C" give "a.b.C". This overload also removes nested classes.
                    removeClass("$parent.$name", db)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        cursor.close()
    }

    /**
     * Removes all classes that are from a specific source file.
     *
     * @param file the file that is no longer being indexed
     */
    fun removeClassesForFile(file: File, db: SQLiteDatabase) {
        val columns = arrayOf(DatabaseSchema.ClassTable.parentColumn, DatabaseSchema.ClassTable.nameColumn)
        val selection = DatabaseSchema.ClassTable.fileColumn + "=?"
        // Matches against the absolute path, which is the form saveClass stores, so passing a
        // relative File still finds its rows.
        val selectionArgs = arrayOf(file.absolutePath)
        val cursor = db.query(DatabaseSchema.ClassTable.classesTable, columns, selection, selectionArgs, null,
                null, null, null)
        val parentIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.parentColumn)
        val nameIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.nameColumn)

        db.beginTransaction()
        try {
            while (cursor.moveToNext()) {
                val packageName = cursor.getString(parentIdx)
                val className = cursor.getString(nameIdx)
                // Each match is removed together with its members and nested classes, inside the
                // surrounding transaction.
                removeClass("$packageName.$className", db)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        cursor.close()
    }

    /**
     * Adds a single [IndexedClass] to the database.
     * If the class data already exists, it will be overwritten.
     * Children of the class (methods, fields, and constructors) will also be added.
     *
     * @param clazz the class to be indexed
     */
    @JvmOverloads
    fun saveClass(clazz: IndexedClass, overwrite: Boolean = true, db: SQLiteDatabase) {
        // Parameterized and wildcard types are never stored. The call returns before touching the
        // database.
        if (clazz is ParameterizedClass || clazz is WildcardType) {
            return
        }

        // The old row and its members are deleted first, because the class insert below is a plain
        // insert. overwrite only decides whether old nested class rows are removed as well; when
        // false, they remain until the recursive saves replace them.
        removeClass(clazz.qualifiedName, overwrite, db)

        // parent name excludes the class itself
        val name = clazz.qualifiedName
        // The qualified name must contain a dot. For example, "a.b.Outer.Inner" stores parent
        // "a.b.Outer", while the name column takes clazz.name.
        val parent = name.substring(0, name.lastIndexOf('.'))

        val values = ContentValues()
        values.put(DatabaseSchema.ClassTable.parentColumn, parent)
        values.put(DatabaseSchema.ClassTable.nameColumn, clazz.name)
        values.put(DatabaseSchema.ClassTable.modifiersColumn, clazz.modifiers)
        values.put(DatabaseSchema.ClassTable.typeParamsColumn, formatTypeParams(clazz.typeParameters))
        values.put(DatabaseSchema.ClassTable.superClassColumn, clazz.superClassName)
        values.put(DatabaseSchema.ClassTable.docColumn, clazz.description)
        // The isDeprecated flag is stored as 1 or 0 in this column.
        values.put(DatabaseSchema.ClassTable.deprecatedColumn, if (clazz.isDeprecated) 1 else 0)
        // A null source file is stored as an empty string, which removeStaleFiles treats as
        // "keep".
        values.put(DatabaseSchema.ClassTable.fileColumn, clazz.sourceFile?.absolutePath ?: "")

        // Joins interface names with ", " and trims the final separator. For example, List and
        // RandomAccess give "java.util.List, java.util.RandomAccess"; no interfaces give an empty
        // string.
        val interfaceStr = with(StringBuilder()) {
            clazz.interfaces.forEach {
                append(it.qualifiedName)
                append(", ")
            }

            if (!isEmpty()) {
                delete(length - 2, length)
            }

            toString()
        }

        values.put(DatabaseSchema.ClassTable.interfacesColumn, interfaceStr)

        // A plain insert is enough here only because removeClass has already cleared any row with
        // this key.
        db.insert(DatabaseSchema.ClassTable.classesTable, null, values)

        // Members are written after the class row. Each save keys its row by the member's own
        // parentNode qualified name, not by the parent string computed above.
        clazz.constructors.forEach {
            saveConstructor(it, db)
        }

        clazz.declaredFields.forEach {
            saveField(it, db)
        }

        clazz.declaredMethods.forEach {
            saveMethod(it, db)
        }

        // Nested classes recurse with the default overwrite of true, so each one clears its own
        // nested classes before saving.
        clazz.declaredNestedClasses.forEach {
            saveClass(it, db = db)
        }
    }

    fun addClass(clazz: IndexedClass, overwrite: Boolean, db: SQLiteDatabase) = saveClass(clazz, overwrite, db)

    fun removeFileIndex(file: File, db: SQLiteDatabase) = removeClassesForFile(file, db)

    @JvmName("saveClassOverwriting")
    fun saveClass(clazz: IndexedClass, db: SQLiteDatabase) = saveClass(clazz, true, db)

    /**
     * Convenience overload that always removes nested classes as well.
     */
    fun removeClass(qualifiedName: String, db: SQLiteDatabase) {
        removeClass(qualifiedName, true, db)
    }

    /**
     * Removes the entry for a class with the given qualified name from the database.
     * This action also removes any constructor, field, or method entries associated with the class.
     *
     * @param qualifiedName the qualified name of the [IndexedClass]
     * @param removeNestedClasses whether to remove nested classes or not
     */
    fun removeClass(qualifiedName: String, removeNestedClasses: Boolean, db: SQLiteDatabase) {
        // Uses the same last-dot split as saveClass, e.g. "p.Outer" becomes parent "p" and name
        // "Outer".
        val parent = qualifiedName.substring(0, qualifiedName.lastIndexOf('.'))
        val className = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1)
        db.delete(DatabaseSchema.ClassTable.classesTable,
                DatabaseSchema.ClassTable.parentColumn + "=? AND " + DatabaseSchema.ClassTable.nameColumn + "=?",
                arrayOf(parent, className))

        // Member rows are keyed by the full qualified name rather than by the split parent, so one
        // selection and argument serve all three member tables.
        val singleFieldValue = DatabaseSchema.MethodTable.parentColumn + "=?"
        val fieldValues = arrayOf(qualifiedName)
        db.delete(DatabaseSchema.ConstructorTable.constructorsTable, singleFieldValue, fieldValues)
        db.delete(DatabaseSchema.FieldTable.fieldsTable, singleFieldValue, fieldValues)
        db.delete(DatabaseSchema.MethodTable.methodsTable, singleFieldValue, fieldValues)

        // Direct nested classes are the rows whose parent equals this qualified name; the
        // recursion reaches deeper levels. For example, removing "p.Outer" finds parent "p.Outer"
        // with name "Inner" and recurses on "p.Outer.Inner".
        if (removeNestedClasses) {
            val columns = arrayOf(DatabaseSchema.ClassTable.parentColumn, DatabaseSchema.ClassTable.nameColumn)
            val selection = DatabaseSchema.ClassTable.parentColumn + "=?"
            val selectionArgs = arrayOf(qualifiedName)
            val cursor = db.query(DatabaseSchema.ClassTable.classesTable, columns, selection, selectionArgs,
                    null, null, null, null)

            val pIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.parentColumn)
            val nIdx = cursor.getColumnIndex(DatabaseSchema.ClassTable.nameColumn)

            while (cursor.moveToNext()) {
                val nestedClassPackage = cursor.getString(pIdx)
                val nestedClassName = cursor.getString(nIdx)
                removeClass("$nestedClassPackage.$nestedClassName", removeNestedClasses, db)
            }

            cursor.close()
        }
    }

    /**
     * Adds a single [IndexedConstructor] to the database.
     *
     * @param constructor the constructor to add to the database
     */
    fun saveConstructor(constructor: IndexedConstructor, db: SQLiteDatabase) {
        val values = ContentValues()
        // The constructor must have a parent node, or the non-null assertion throws before
        // anything is inserted.
        values.put(DatabaseSchema.ConstructorTable.parentColumn, constructor.parentNode!!.qualifiedName)
        values.put(DatabaseSchema.ConstructorTable.modifiersColumn, constructor.modifiers)
        values.put(DatabaseSchema.ConstructorTable.typeParamsColumn, formatTypeParams(constructor.typeParameters))
        values.put(DatabaseSchema.ConstructorTable.parametersColumn, formatParameters(constructor.parameters))
        values.put(DatabaseSchema.ConstructorTable.docColumn, constructor.description)
        values.put(DatabaseSchema.ConstructorTable.deprecatedColumn, if (constructor.isDeprecated) 1 else 0)

        // Replace on conflict means that saving a constructor with the same parent and parameter
        // text overwrites the earlier row instead of failing.
        db.insertWithOnConflict(DatabaseSchema.ConstructorTable.constructorsTable, null, values,
                SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Gets all constructors belonging to a class with the given parent name from the index.
     *
     * @param clazz the qualified name of the parent class
     * @return the constructors for the class, or an empty collection if there are none
     */
    fun loadConstructors(context: JavaContext, clazz: String, db: SQLiteDatabase): Collection<IndexedConstructor> {
        // Returns a new list each call, empty when no row has this parent.
        val constructors = ArrayList<IndexedConstructor>()

        // A null projection selects every column, which readConstructor needs because it looks
        // each column up by name.
        val cursor = db.query(DatabaseSchema.ConstructorTable.constructorsTable,
                null, DatabaseSchema.ConstructorTable.parentColumn + "=?", arrayOf(clazz),
                null, null, null, null)

        while (cursor.moveToNext()) {
            constructors.add(readConstructor(context, cursor))
        }

        cursor.close()
        return constructors
    }

    /**
     * Constructs a constructor for IndexedConstructor from the provided cursor.
     *
     * @param cursor a cursor queried from the constructors table
     * @return a constructor based on the cursor
     */
    private fun readConstructor(context: JavaContext, cursor: Cursor): IndexedConstructor {
        // Every value is read by column name, so the cursor must include all constructor columns.
        // Key values are not copied back into the object.
        val constructor = IndexedConstructor(context)
        constructor.setModifiers(cursor.getInt(
                cursor.getColumnIndex(DatabaseSchema.ConstructorTable.modifiersColumn)))

        val typeParamText = cursor.getString(
                cursor.getColumnIndex(DatabaseSchema.ConstructorTable.typeParamsColumn))
        // Type parameter text is parsed back with parseTypeParams, the inverse of formatTypeParams
        // used when saving.
        constructor.setTypeParameters(parseTypeParams(context, typeParamText))

        val paramTest = cursor.getString(
                cursor.getColumnIndex(DatabaseSchema.ConstructorTable.parametersColumn))
        constructor.setParameters(parseParameters(context, paramTest))
        constructor.setDescription(cursor.getString(
                cursor.getColumnIndex(DatabaseSchema.ConstructorTable.docColumn)))
        // Any non-zero stored value reads back as true.
        constructor.isDeprecated = (cursor.getInt(
                cursor.getColumnIndex(DatabaseSchema.ConstructorTable.deprecatedColumn)) != 0)
        return constructor
    }

    /**
     * Adds a single [IndexedField] to the database.
     *
     * @param field the field to add to the database
     */
    fun saveField(field: IndexedField, db: SQLiteDatabase) {
        val values = ContentValues()
        // The field must have a parent node and a type, or the non-null assertions throw.
        values.put(DatabaseSchema.FieldTable.parentColumn, field.parentNode!!.qualifiedName)
        values.put(DatabaseSchema.FieldTable.nameColumn, field.name)
        values.put(DatabaseSchema.FieldTable.modifiersColumn, field.modifiers)
        // Only the type's qualified name is stored; readField turns it back into a type through
        // context.resolveType.
        values.put(DatabaseSchema.FieldTable.typeColumn, field.type!!.qualifiedName)
        values.put(DatabaseSchema.FieldTable.docColumn, field.description)
        values.put(DatabaseSchema.FieldTable.deprecatedColumn, if (field.isDeprecated) 1 else 0)

        db.insertWithOnConflict(DatabaseSchema.FieldTable.fieldsTable, null, values,
                SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Gets all fields belonging to a class with the given parent name from the index.
     *
     * @param clazz the qualified name of the parent class
     * @return the fields for the class, or an empty collection if there are none
     */
    fun loadFields(context: JavaContext, clazz: String, db: SQLiteDatabase): Collection<IndexedField> {
        // As with constructors, the result is a new list, empty when the class has no stored
        // fields.
        val fields = ArrayList<IndexedField>()
        val cursor = db.query(DatabaseSchema.FieldTable.fieldsTable,
                null, DatabaseSchema.FieldTable.parentColumn + "=?", arrayOf(clazz),
                null, null, null, null)

        while (cursor.moveToNext()) {
            fields.add(readField(context, cursor))
        }

        cursor.close()
        return fields
    }

    /**
     * Constructs a field for IndexedField from the provided cursor.
     *
     * @param cursor a cursor queried from the fields table
     * @return a field based on the cursor
     */
    fun readField(context: JavaContext, cursor: Cursor): IndexedField {
        // Rebuilds a field from one row. Columns are read by name, so the cursor must contain the
        // full fields projection.
        val field = IndexedField(context)
        field.setName(cursor.getString(cursor.getColumnIndex(DatabaseSchema.FieldTable.nameColumn)))
        field.setModifiers(cursor.getInt(cursor.getColumnIndex(DatabaseSchema.FieldTable.modifiersColumn)))
        // The stored type name is resolved through the supplied context, so the resulting type
        // depends on that context.
        field.setType(context.resolveType(
                cursor.getString(cursor.getColumnIndex(DatabaseSchema.FieldTable.typeColumn))))
        field.setDescription(cursor.getString(cursor.getColumnIndex(DatabaseSchema.FieldTable.docColumn)))
        field.isDeprecated = (cursor.getInt(cursor.getColumnIndex(DatabaseSchema.FieldTable.deprecatedColumn)) != 0)
        return field
    }

    /**
     * Adds a single [JavaMethod] to the database.
     *
     * @param method the method to add to the database
     */
    fun saveMethod(method: JavaMethod, db: SQLiteDatabase) {
        val values = ContentValues()
        // Requires both a parent node and a return type; a missing one throws on its non-null
        // assertion.
        values.put(DatabaseSchema.MethodTable.parentColumn, method.parentNode!!.qualifiedName)
        values.put(DatabaseSchema.MethodTable.nameColumn, method.name)
        values.put(DatabaseSchema.MethodTable.modifiersColumn, method.modifiers)
        values.put(DatabaseSchema.MethodTable.typeParamsColumn, formatTypeParams(method.typeParameters))
        values.put(DatabaseSchema.MethodTable.returnTypeColumn, method.returnType!!.qualifiedName)
        // The formatted parameter text doubles as part of the primary key, so it must be produced
        // the same way on every save for replacement to hit the old row.
        values.put(DatabaseSchema.MethodTable.parametersColumn, formatParameters(method.parameters))
        values.put(DatabaseSchema.MethodTable.docColumn, method.description)
        values.put(DatabaseSchema.MethodTable.deprecatedColumn, if (method.isDeprecated) 1 else 0)

        db.insertWithOnConflict(DatabaseSchema.MethodTable.methodsTable, null, values,
                SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Gets all methods belonging to a class with the given parent name from the index.
     *
     * @param clazz the qualified name of the parent class
     * @return the methods for the class, or an empty collection if there are none
     */
    fun loadMethods(context: JavaContext, clazz: String, db: SQLiteDatabase): Collection<JavaMethod> {
        // Overloads come back as separate entries, since each parameter text has its own row.
        val methods = ArrayList<JavaMethod>()

        val cursor = db.query(DatabaseSchema.MethodTable.methodsTable,
                null, DatabaseSchema.MethodTable.parentColumn + "=?", arrayOf(clazz),
                null, null, null, null)

        while (cursor.moveToNext()) {
            methods.add(readMethod(context, cursor))
        }

        cursor.close()
        return methods
    }

    /**
     * Constructs a method for JavaMethod from the provided cursor.
     *
     * @param cursor a cursor queried from the methods table
     * @return a method based on the cursor
     */
    fun readMethod(context: JavaContext, cursor: Cursor): JavaMethod {
        // Mirrors readConstructor, adding the name and a return type resolved from its stored
        // qualified name.
        val method = JavaMethod(context)
        method.setName(cursor.getString(cursor.getColumnIndex(DatabaseSchema.MethodTable.nameColumn)))
        method.setModifiers(cursor.getInt(cursor.getColumnIndex(DatabaseSchema.MethodTable.modifiersColumn)))
        val typeParamText = cursor.getString(
                cursor.getColumnIndex(DatabaseSchema.MethodTable.typeParamsColumn))
        // Type parameter text comes from formatTypeParams and is parsed back the same way as for
        // constructors.
        method.setTypeParameters(parseTypeParams(context, typeParamText))

        method.setReturnType(context.resolveType(cursor.getString(
                cursor.getColumnIndex(DatabaseSchema.MethodTable.returnTypeColumn))))

        val paramTest = cursor.getString(
                cursor.getColumnIndex(DatabaseSchema.MethodTable.parametersColumn))
        method.setParameters(parseParameters(context, paramTest))
        method.setDescription(cursor.getString(cursor.getColumnIndex(DatabaseSchema.MethodTable.docColumn)))
        method.isDeprecated = (cursor.getInt(cursor.getColumnIndex(DatabaseSchema.MethodTable.deprecatedColumn)) != 0)
        return method
    }

    /**
     * Formats a list of TypeParameters into a single string for storage.
     *
     * @param typeParams the list of type parameters to format.
     * @return a formatted string of type parameters.
     */
    fun formatTypeParams(typeParams: List<TypeParameter>): String {
        // Writes each parameter as name, " extends ", then its bounds joined by " & "; parameters
        // are joined by ", ". For example, T bounded by Comparable and Serializable gives "T
        // extends java.lang.Comparable & java.io.Serializable".
        val typeParamBuilder = StringBuilder()
        typeParams.forEach {
            typeParamBuilder.append(it.name)
            typeParamBuilder.append(" extends ")
            it.bounds.forEach { bound ->
                typeParamBuilder.append(bound.qualifiedName)
                typeParamBuilder.append(" & ")
            }

            // Drops the trailing " & " left after the last bound.
            typeParamBuilder.delete(typeParamBuilder.length - 3, typeParamBuilder.length)
            typeParamBuilder.append(", ")
        }

        if (!typeParamBuilder.isEmpty()) {
            // Drops the trailing ", " after the last parameter; an empty list skips this and
            // yields an empty string.
            typeParamBuilder.delete(typeParamBuilder.length - 2, typeParamBuilder.length)
        }
        return typeParamBuilder.toString()
    }

    /**
     * Parses a list of TypeParameters from a single string.
     *
     * @param text the string to parse TypeParameters from.
     * @return a fresh list of type parameters.
     */
    fun parseTypeParams(context: JavaContext, text: String): ArrayList<TypeParameter> {
        val params = ArrayList<TypeParameter>()
        // Empty text, as formatTypeParams writes for no parameters, gives an empty list.
        if (text.isEmpty()) return params  // no parameters

        // Splits on commas outside angle brackets, so a bound such as "Map<K, V>" stays whole.
        val paramStrings = SourceTextUtils.splitIgnoring(text, " *, *", "<>")

        for (s in paramStrings) {
            // The name is the text before "extends" and the bounds are the text after it. For
            // example, "T extends A & B" gives name "T" and bounds text "A & B".
            val extIndex = s.indexOf("extends")
            val paramName = s.substring(0, extIndex).trim()

            val boundsText = s.substring(s.indexOf("extends")).replaceFirst("extends".toRegex(), "").trim()

            val param = TypeParameter(context)
            param.setName(paramName)

            // Bounds are split on "&" with any surrounding spaces, and trailing empty pieces are
            // dropped. Each remaining name is wrapped in a LazyClassNode built from the context
            // and that text.
            val bounds = boundsText.split(" *& *".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (b in bounds) {
                param.addBound(LazyClassNode(context, b))
            }

            params.add(param)
        }

        return params
    }

    /**
     * Formats a list of [JavaParameter]s into a single string for storage.
     *
     * @param parameters the list of parameters
     * @return a formatted string of parameters
     */
    fun formatParameters(parameters: List<JavaParameter>): String {
        // Each parameter becomes its type's qualified name, "..." when it is varargs, then a space
        // and its name; entries are joined by ", ". For example, a varargs String named args gives
        // "java.lang.String... args".
        val paramBuilder = StringBuilder()
        parameters.forEach { param ->
            // varargs will be array type, but we want component type instead
            // e.g. format String[] as String... instead of String[]...
            val type = if (param.isVarargs)
                (param.type as ArrayType).componentType
            else
                param.type

            // The type must be non-null. For varargs, the parameter type must be an ArrayType,
            // or the cast throws.
            paramBuilder.append(type!!.qualifiedName)

            if (param.isVarargs) {
                paramBuilder.append("...")
            }

            // "?" marks a parameter with no name, and only the type is written. parseParameters
            // restores "?" when it finds no space.
            if (param.name != "?") {
                paramBuilder.append(' ')
                paramBuilder.append(param.name)
            }
            paramBuilder.append(", ")
        }

        // Trims the trailing ", "; no parameters yields an empty string, which parseParameters
        // maps back to an empty list.
        if (!paramBuilder.isEmpty()) {
            paramBuilder.delete(paramBuilder.length - 2, paramBuilder.length)
        }
        return paramBuilder.toString()
    }

    /**
     * Parses a list of JavaParameters from a single string.
     * Assumes that the string is formatted correctly.
     *
     * @param text the string to parse parameters from
     * @return a fresh list of parameters
     */
    fun parseParameters(context: JavaContext, text: String): ArrayList<JavaParameter> {
        val params = ArrayList<JavaParameter>()
        // Empty text gives an empty list without splitting.
        if (text.isEmpty()) return params  // no parameters

        // split but ignore commas between < >
        val paramStrings = SourceTextUtils.splitIgnoring(text, " *, *", "<>")

        for (s in paramStrings) {
            // The first space outside angle brackets separates type from name. For example,
            // "java.util.Map<K, V> m" gives type "java.util.Map<K, V>" and name "m".
            val spaceIndex = SourceTextUtils.indexOfCharIgnoring(' ', s, "<>")

            val type: String
            var name: String

            if (spaceIndex != -1) {
                type = s.substring(0, spaceIndex)
                name = s.substring(spaceIndex + 1)
            } else {
                type = s // no name
                name = "?"
            }

            val param = JavaParameter(context)
            param.setName(name)
            // The type text, including any "..." suffix, goes to context.resolveType unchanged,
            // and the varargs flag is not set here.
            param.setType(context.resolveType(type))
            params.add(param)
        }

        return params
    }
}
