/*
 * Writes Java sources, or copies platform class files, into a temporary folder. It runs
 * JavaIndexer.main or ClassParser.main with the inputs followed by the output path. It then reads
 * the SQLite file back through DatabaseIndex to check classes, members, packages and generic
 * types.
 */
package com.evretor.lang.java.index

import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.JavaClass
import unnamed.FieldNode

/** The index command (`index INPUT... OUTPUT`) and ClassParser's main, read back through DatabaseIndex. */
@RunWith(RobolectricTestRunner::class)
class JavaIndexerTest {

	@get:Rule
	val temp = TemporaryFolder()

	/**
	 * Builds package com.example with an interface extending a generic platform interface and a
	 * documented class with a generic field, a constructor and a static nested class, and returns
	 * the src root for the indexer.
	 */
	private fun writeProject(): File {
		val src = temp.newFolder("project", "src")
		val pkg = File(src, "com/example").apply { mkdirs() }
		File(pkg, "Shape.java").writeText("""
			package com.example;
			public interface Shape extends Comparable<Shape> {
			    double area();
			}
		""".trimIndent())
		File(pkg, "Circle.java").writeText("""
			package com.example;
			import java.util.List;
			/** A round shape. */
			public class Circle implements Shape {
			    private double radius;
			    public List<Circle> others;
			    public Circle(double radius) { this.radius = radius; }
			    public double area() { return 3.14 * radius * radius; }
			    public int compareTo(Shape other) { return 0; }
			    public static class Builder { }
			}
		""".trimIndent())
		return src
	}

	@Test
	fun indexesTheSourcesOfAProjectIntoItsIndex() {
		val src = writeProject()
		// "Aa" and "BB" have the same hash code
		File(src, "com/example/Grid.java").writeText("package com.example;\npublic class Grid {\n\tpublic static class Aa { }\n\tpublic static class BB { }\n}\n")
		val db = File(temp.root, "project.index")
		// the project's index is opened before the indexer has made the file (JavaProject does so)
		val index = DatabaseIndex(db.path)
		// The index is opened before its file exists and finds nothing. Without being reopened, it
		// must then see what the indexer wrote.
		assertNull(index.findNode("com.example.Circle"))

		JavaIndexer.main(arrayOf(src.path, db.path))

		val circle = index.findNode("com.example.Circle") as JavaClass
		assertTrue(circle.description!!.contains("A round shape."))
		assertTrue((index.findNode("com.example.Shape") as JavaClass).isInterface)
		assertTrue(circle.interfaces.any { it.qualifiedName == "com.example.Shape" })
		assertTrue(index.findNode("com.example.Circle.Builder") is JavaClass)
		assertTrue(index.findNode("com.example.Grid.Aa") is JavaClass && index.findNode("com.example.Grid.BB") is JavaClass)
		// members are found under their class
		val others = index.findNode("com.example.Circle.others") as FieldNode
		// The field's type keeps its type argument, qualified through the import.
		assertEquals("java.util.List<com.example.Circle>", others.type!!.qualifiedName)
		assertTrue(index.findNode("com.example.Circle.radius") is FieldNode)
		// A bare name resolves to one full name when only one class has it, as radius does. area
		// exists in both Shape and Circle, hence getQualifiedNames and a membership check.
		assertEquals("com.example.Circle.radius", index.resolveQualifiedName("radius"))
		assertTrue("com.example.Circle.area" in index.getQualifiedNames("area"))
		// a package matches whole names only
		assertNotNull(index.findPackage("com.example"))
		assertNull(index.findPackage("com.exam"))
		// Only the top package com is listed, not com.example.
		assertEquals(setOf("com"), index.getPackages().map { it.name }.toSet())
		SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(5, it.version) }
	}

	@Test
	fun indexesClassFilesWithNestMatesAndAnonymousClasses() {
		// Each class file is copied from the system class loader's resources into a flat file
		// named after its simple name.
		val classes = listOf("java/util/HashMap.class", "java/util/AbstractMap.class").map { name ->
			File(temp.root, name.substringAfterLast('/')).apply {
				writeBytes(ClassLoader.getSystemResourceAsStream(name)!!.readBytes())
			}
		}
		val db = File(temp.root, "classes.index")

		ClassParser.main(arrayOf(classes[0].path, classes[1].path, db.path))

		val index = DatabaseIndex(db.path)
		assertTrue(index.findNode("java.util.AbstractMap") is JavaClass)
		val hashMap = index.findNode("java.util.HashMap") as JavaClass
		// The superclass name keeps HashMap's type variables, not just the raw AbstractMap.
		assertEquals("java.util.AbstractMap<K, V>", hashMap.getSuperClassName())
		SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
			// The methods table is queried directly, with class and name bound as arguments;
			// keySet's return type must keep K.
			it.rawQuery("SELECT return_type FROM methods WHERE class=? AND name=?", arrayOf("java.util.HashMap", "keySet")).use { cursor ->
				assertTrue(cursor.moveToNext())
				assertEquals("java.util.Set<K>", cursor.getString(0))
			}
		}
	}
}
