package com.evretor.lang.java.index

import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.ide.java.JavaProject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.JavaClass

/** The project index the app keeps for the .java files it opens, and the legacy parser's index command. */
@RunWith(RobolectricTestRunner::class)
class JavaProjectIndexTest {

	// the reader may meet the indexer's write lock: a failed read counts as not yet
	private fun waitFor(condition: () -> Boolean) = AppTestSupport.waitFor { runCatching(condition).getOrDefault(false) }

	private fun writeSources(dir: File): List<File> {
		val pkg = File(dir, "com/example").apply { mkdirs() }
		return listOf(
			File(pkg, "Shape.java").apply {
				writeText("package com.example;\n\npublic interface Shape extends Comparable<Shape> {\n    double area();\n}\n")
			},
			File(pkg, "Circle.java").apply {
				writeText("package com.example;\n\npublic class Circle implements Shape {\n    private double radius;\n" +
						"    public double area() { return radius; }\n    public int compareTo(Shape o) { return 0; }\n}\n")
			})
	}

	@Test
	fun openingAProjectFileIndexesTheProjectAndFollowsItsChanges() {
		val controller = AppTestSupport.launch()
		val (shape, circle) = writeSources(File(AppContext.workspacePath, "shapes/src"))

		AppTestSupport.viewFile(controller, circle)

		val window = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
		val index = (window.project as JavaProject).index
		waitFor { index.containsNode("com.example.Circle") && index.containsNode("com.example.Shape") }
		// the indexer keeps watching src/: a deleted file's classes leave the index
		assertTrue(shape.delete())
		waitFor { !index.containsNode("com.example.Shape") }
		assertTrue(index.containsNode("com.example.Circle"))
	}

	@Test
	fun legacyParserCommandIndexesInterfacesUnderQualifiedNames() {
		AppTestSupport.launch()
		val sources = writeSources(File(AppContext.tmpPath, "legacy"))
		val db = File(AppContext.tmpPath, "legacy.index")
		// more broken statements than the error-tolerant parser removes: the file is left out
		val draft = File(AppContext.tmpPath, "legacy/Draft.java")
		draft.writeText("class Draft {\n" + (0 until 12).joinToString("") { "    int n$it = ;\n" } + "}\n")

		com.evretor.lang.java.legacy.index.JavaParser.main(arrayOf(draft.path, sources[0].path, sources[1].path, db.path))

		val index = DatabaseIndex(db.path)
		val shape = index.findNode("com.example.Shape") as JavaClass
		assertTrue(shape.isInterface)
		// an interface's extends list holds interfaces, not a superclass
		assertTrue(shape.interfaces.any { it.qualifiedName.contains("Comparable") })
		assertEquals("java.lang.Object", shape.getSuperClassName())
		val circle = index.findNode("com.example.Circle") as JavaClass
		assertFalse(circle.isInterface)
		assertTrue(index.findNode("com.example.Circle.radius") != null)
	}
}
