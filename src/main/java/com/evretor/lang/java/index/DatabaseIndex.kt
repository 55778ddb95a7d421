/*
 * Answers name lookups for Java packages, classes, fields and methods from an SQLite index opened
 * read-write at the given path, running fresh queries on each call. Packages are derived from
 * class rows: a package exists when some class row's parent column equals its name or starts with
 * it plus a dot. lookup splits a dotted name at the last dot and tries a class, a package, a field
 * and a method in that order. When nothing matches, findNestedNode climbs superclass rows and
 * retries in this index or in the shared core index, which is itself a DatabaseIndex opened lazily
 * in the companion.
 */
package com.evretor.lang.java.index

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.evretor.app.core.AppContext

import java.io.File

import unnamed.ClassNode
import unnamed.DatabaseSchema.ClassEntry
import unnamed.DatabaseSchema.FieldTable
import unnamed.DatabaseSchema.MethodTable
import unnamed.IndexStore
import unnamed.PackageNode
import unnamed.SourceTextUtils

class DatabaseIndex(
	path: String
) : JavaIndex() {

	/**
	 * No method here closes this handle; every query below and every PackageNode, ClassNode, field
	 * or method node built here uses it.
	 */
	private val database: SQLiteDatabase = IndexStore.openDatabase(path, SQLiteDatabase.OPEN_READWRITE)

	init {
		// The index name is only the last path element, e.g. ".../var/index/java/core.index" gives
		// "core.index".
		name = File(path).name
	}

	/**
	 * Both this and children rerun loadPackages, so each call costs a query and yields new node
	 * objects.
	 */
	override fun getPackages(): Set<JavaNode> = loadPackages()

	override val children: Collection<JavaNode> get() = loadPackages()

	fun getDatabasePath(): String = database.path

	fun getDatabaseFile(): File = File(getDatabasePath())

	val databaseFile: File
		/**
		 * JvmName is needed because the property's default JVM getter would be getDatabaseFile,
		 * clashing with the function above.
		 */
		@JvmName("databaseFile") get() = getDatabaseFile()

	/**
	 * The distinct query yields each parent once, and only its first segment is kept: "java.util"
	 * and "java.io" both become "java", while a parent with no dot is kept whole.
	 */
	fun loadPackages(): HashSet<JavaNode> {
		// Collect the top-level package segment of every class's parent.
		val cursor = database.query(
			true, ClassEntry.classesTable,
			arrayOf(ClassEntry.parentColumn),
			null, null, null, null, null, null)
		val packageColumnIndex =
			cursor.getColumnIndex(ClassEntry.parentColumn)

		val packageNames = hashSetOf<String>()
		while (cursor.moveToNext()) {
			val value = cursor.getString(packageColumnIndex)
			if ("." !in value) {
				packageNames += value
				continue
			}

			val name = value.substring(
				startIndex = 0,
				endIndex = value.indexOf('.')
			)
			packageNames += name
		}
		cursor.close()

		val packageNodes = hashSetOf<JavaNode>()
		for (name in packageNames) {
			packageNodes += PackageNode(context, name, database)
		}
		return packageNodes
	}

	override fun findNode(qualifiedName: String): JavaNode? =
		lookup(qualifiedName, recursive = true)

	override fun containsNode(qualifiedName: String) =
		findNode(qualifiedName) != null

	/**
	 * Tries classes, then fields, then methods, and returns the first hit as parent plus "." plus
	 * name. A class match whose parent starts with "default" ends the search with null at once, so
	 * fields and methods of that name are not looked at; no match in any table also gives null.
	 */
	override fun resolveQualifiedName(name: String): String? {
		// Classes.
		database.query(
			ClassEntry.classesTable,
			arrayOf(ClassEntry.parentColumn),
			"${ClassEntry.nameColumn}=?",
			arrayOf(name),
			null, null, null, "1"
		).use { cursor ->
			if (cursor.moveToNext()) {
				val packageName = cursor.getString(
					cursor.getColumnIndex(ClassEntry.parentColumn))

				if (packageName.startsWith("default")) {
					return null
				}

				return "${packageName}.${name}"
			}
		}

		// Fields.
		database.query(
			FieldTable.fieldsTable,
			arrayOf(FieldTable.parentColumn),
			"${FieldTable.nameColumn}=?",
			arrayOf(name),
			null, null, null, "1"
		).use { cursor ->
			if (cursor.moveToNext()) {
				val holder = cursor.getString(
					cursor.getColumnIndex(FieldTable.parentColumn))
				return "${holder}.${name}"
			}
		}

		// Methods.
		database.query(
			MethodTable.methodsTable,
			arrayOf(MethodTable.parentColumn),
			"${MethodTable.nameColumn}=?",
			arrayOf(name),
			null, null, null
		).use { cursor ->
			if (cursor.moveToNext()) {
				val holder = cursor.getString(
					cursor.getColumnIndex(MethodTable.parentColumn))
				return "${holder}.${name}"
			}
		}

		return null
	}

	/**
	 * Gathers every match from all three tables, classes first, as parent.name strings. Class rows
	 * whose parent starts with "default" are skipped instead of ending the search; duplicates are
	 * kept, and an unknown name gives an empty list.
	 */
	override fun getQualifiedNames(name: String): Collection<String> {
		val simpleNames = mutableListOf<String>()

		// Classes.
		val classCursor = database.query(
			ClassEntry.classesTable,
			arrayOf(ClassEntry.parentColumn),
			"${ClassEntry.nameColumn}=?",
			arrayOf(name),
			null, null, null
		)
		val classPackageNameIndex =
			classCursor.getColumnIndex(ClassEntry.parentColumn)
		while (classCursor.moveToNext()) {
			val packageName = classCursor.getString(classPackageNameIndex)
			if (packageName.startsWith("default")) {
				continue
			}
			simpleNames += "${packageName}.${name}"
		}
		classCursor.close()

		// Fields.
		val fieldCursor = database.query(
			FieldTable.fieldsTable,
			arrayOf(FieldTable.parentColumn),
			"${FieldTable.nameColumn}=?",
			arrayOf(name),
			null, null, null
		)
		val fieldParentIndex =
			fieldCursor.getColumnIndex(FieldTable.parentColumn)
		while (fieldCursor.moveToNext()) {
			val holder = fieldCursor.getString(fieldParentIndex)
			simpleNames += "${holder}.${name}"
		}
		fieldCursor.close()

		// Methods.
		val methodCursor = database.query(
			MethodTable.methodsTable,
			arrayOf(MethodTable.parentColumn),
			"${MethodTable.nameColumn}=?",
			arrayOf(name),
			null, null, null
		)
		val methodParentIndex =
			methodCursor.getColumnIndex(MethodTable.parentColumn)
		while (methodCursor.moveToNext()) {
			val holder = methodCursor.getString(methodParentIndex)
			simpleNames += "${holder}.${name}"
		}
		methodCursor.close()

		return simpleNames
	}

	/**
	 * A class whose parent is "java.util" makes both "java" and "java.util" count as packages; the
	 * limit of one row is enough to prove existence.
	 */
	override fun findPackage(name: String): JavaNode? {
		val cursor = database.query(
			ClassEntry.classesTable,
			arrayOf(ClassEntry.parentColumn),
			"${ClassEntry.parentColumn}=? OR ${ClassEntry.parentColumn} like ?",
			arrayOf(name, "${name}.%"),
			null, null, null, "1"
		)
		val result = cursor.moveToNext()
		cursor.close()
		return if (result) {
			PackageNode(context, name, database)
		} else {
			null
		}
	}

	/**
	 * Splits at the last dot, e.g. "java.util.List" into parent "java.util" and name "List". A
	 * name with no dot is only tried as a package and never reaches the superclass search. With
	 * recursive false only this index's own rows are tried, so a hit reached through a superclass
	 * is not searched further up.
	 */
	fun lookup(qualifiedName: String, recursive: Boolean): JavaNode? {
		var parentName: String? = null
		var name = qualifiedName
		if ('.' in qualifiedName) {
			parentName = qualifiedName.substring(
				startIndex = 0,
				endIndex = qualifiedName.lastIndexOf('.')
			)
			name = qualifiedName.substring(
				startIndex = qualifiedName.lastIndexOf('.') + 1
			)
		}

		if (parentName == null) {
			// Single identifier: a package.
			database.query(
				ClassEntry.classesTable,
				arrayOf(ClassEntry.parentColumn),
				"${ClassEntry.parentColumn}=? OR ${ClassEntry.parentColumn} like ?",
				arrayOf(name, "${name}.%"),
				null, null, null, "1"
			).use { classCursor ->
				return if (classCursor.moveToNext()) {
					PackageNode(context, qualifiedName, database)
				} else {
					null
				}
			}
		} else if (name.endsWith(')')) {
			// Method.
			val classMethodSelection =
				"${MethodTable.parentColumn}=? AND ${MethodTable.nameColumn}=?"
			// The parameter list is dropped before matching, so "java.util.List.size()" looks for
			// method "size" under parent "java.util.List"; the first such row is read whatever its
			// parameters.
			val classMethodSelectionArgs = arrayOf(
				parentName,
				name.replaceFirst(Regex("\\(.*\\)"), "")
			)
			database.query(
				MethodTable.methodsTable,
				null,
				classMethodSelection,
				classMethodSelectionArgs,
				null, null, null, "1"
			).use { classMethodCursor ->
				if (classMethodCursor.moveToNext()) {
					return IndexStore.readMethod(context, classMethodCursor)
				}
			}
		} else {
			// Nested class.
			database.query(
				ClassEntry.classesTable,
				arrayOf(ClassEntry.modifiersColumn),
				"${ClassEntry.parentColumn}=? AND ${ClassEntry.nameColumn}=?",
				arrayOf(parentName, name),
				null, null, null, "1"
			).use { classCursor ->
				val modifiersColumnIndex =
					classCursor.getColumnIndex(ClassEntry.modifiersColumn)
				try {
					if (classCursor.moveToNext()) {
						val node = ClassNode(context, qualifiedName, database)
						node.modifiers = classCursor.getInt(modifiersColumnIndex)
						classCursor.close()
						return node
					}
				} finally {
					classCursor.close()
				}
			}

			// Package.
			val classCursor = database.query(
				ClassEntry.classesTable,
				arrayOf(ClassEntry.parentColumn),
				"${ClassEntry.parentColumn}=? OR ${ClassEntry.parentColumn} like ?",
				arrayOf(qualifiedName, "${qualifiedName}.%"),
				null, null, null, "1"
			)
			try {
				if (classCursor.moveToNext()) {
					return PackageNode(context, qualifiedName, database)
				}
			} finally {
				classCursor.close()
			}

			// Fields.
			database.query(
				FieldTable.fieldsTable,
				null,
				"${FieldTable.parentColumn}=? AND ${FieldTable.nameColumn}=?",
				arrayOf(parentName, name),
				null, null, null, "1"
			).use { fieldCursor ->
				if (fieldCursor.moveToNext()) {
					return IndexStore.readField(context, fieldCursor)
				}
			}

			// Methods.
			database.query(
				MethodTable.methodsTable,
				null,
				"${MethodTable.parentColumn}=? AND ${MethodTable.nameColumn}=?",
				arrayOf(parentName, name),
				null, null, null, "1"
			).use { methodCursor ->
				if (methodCursor.moveToNext()) {
					return IndexStore.readMethod(context, methodCursor)
				}
			}
		}

		return if (recursive) findNestedNode(parentName, name) else null
	}

	/**
	 * Looks up [rest] in the superclasses of the classes named by
	 * [qualifiedName].
	 */
	private fun findNestedNode(qualifiedName: String, rest: String): JavaNode? {
		// A one-segment owner has no parent to query a class row by.
		if ('.' !in qualifiedName) {
			return null
		}
		val names = SourceTextUtils.splitIgnoring(qualifiedName, "\\.", "<>")

		// For each name, see if that class is in a superclass.
		for (nameIndex in names.indices.reversed()) {
			// Tries the longest prefix first. For "a.b.C" with rest "f", nameIndex 2 reads the
			// superclass of "a.b.C" and looks for "Super.f"; nameIndex 1 reads the superclass of
			// class b in package a and looks for "Super.C.f"; nameIndex 0 leaves "a", which stops
			// the search.
			var className = names[nameIndex]
			for (i in nameIndex - 1 downTo 0) {
				className = "${names[i]}.${className}"
			}

			if ('.' !in className) {
				// A single segment can't be split into parent and name.
				break
			}

			var subclassCursor = queryClass(
				className,
				arrayOf(ClassEntry.superClassColumn)
			)
			while (subclassCursor.moveToNext()) {
				val superClassName = subclassCursor.getString(
					subclassCursor.getColumnIndex(ClassEntry.superClassColumn))
				// The cursor is closed before the next query replaces it; a null superclass column
				// ends the climb for this prefix.
				subclassCursor.close()
				if (superClassName == null) {
					break
				}

				val newName = buildString {
					append(superClassName).append('.')
					for (suffixIndex in nameIndex + 1 until names.size) {
						append(names[suffixIndex]).append('.')
					}
					append(rest)
				}
				// Reading coreIndex here opens the core index if it is not open yet. When this is
				// the core index or the superclass is known here, the search stays local and a
				// miss climbs one superclass further; otherwise the core index's own recursive
				// findNode decides and a miss ends this prefix.
				if (this === DatabaseIndex.coreIndex
					|| containsNode(superClassName)
				) {
					// It's in this index; find it here.
					val node = lookup(newName, recursive = false)
					if (node != null) {
						return node
					}
				} else {
					// It's in the core index; find it there.
					val node = coreIndex.findNode(newName)
					if (node != null) {
						return node
					}
					break
				}

				// Continuing the loop will go up the superclasses...
				subclassCursor = queryClass(
					superClassName,
					arrayOf(ClassEntry.superClassColumn)
				)
			}
		}

		return null
	}

	/**
	 * Runs a query that finds a single class.
	 *
	 * @param qualifiedName The class to search for.
	 * @param columns The columns to return.
	 * @return A cursor over the class's row.
	 */
	private fun queryClass(
		qualifiedName: String,
		columns: Array<String>
	): Cursor {
		// Callers must pass a dotted name: with no dot, lastIndexOf gives -1 and substring throws.
		// The limit "1" keeps the cursor to at most one row.
		val classParentName = qualifiedName.substring(
			startIndex = 0,
			endIndex = qualifiedName.lastIndexOf('.')
		)
		val className = qualifiedName.substring(
			startIndex = qualifiedName.lastIndexOf('.') + 1
		)
		val subclassSelection =
			"${ClassEntry.parentColumn}=? AND ${ClassEntry.nameColumn}=?"
		val subclassSelectionArgs = arrayOf(classParentName, className)
		return database.query(
			ClassEntry.classesTable, columns,
			subclassSelection, subclassSelectionArgs, null, null, null, "1"
		)
	}

	companion object {

		@JvmStatic
		val indexDir
			get() = "${AppContext.homeDirectory}/var/index/java"

		val indexRoot: String
			get() = indexDir

		/**
		 * Returns the same lazily opened core index as coreIndex.
		 */
		@JvmStatic
		fun getInstance() = coreIndex

		// opened on first use: making any DatabaseIndex (a project's) must not need the core index
		@JvmStatic
		val coreIndex by lazy {
			// Registration with the new index's own context runs once, inside the lazy
			// initializer, on first access.
			DatabaseIndex("${DatabaseIndex.indexDir}/core.index").also {
				it.context.register(it)
			}
		}
	}
}

// the data directory (qamarHome), where data.zip puts var/index
private val AppContext.Companion.homeDirectory: String? get() = qamarHome
