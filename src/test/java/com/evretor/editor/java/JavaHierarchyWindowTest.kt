/*
 * Robolectric tests open a Java file in the editor, call its Hierarchy action, and inspect what
 * appears. When the source has a class, they gather the tree rows from the activity's views and
 * click one, checking where the editor's selection lands. When the source has no class, they check
 * the toast that is shown instead.
 */
package com.evretor.editor.java

import android.text.Selection
import android.view.View
import android.view.ViewGroup
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.tree.ChildView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The editor's Hierarchy action: the member tree of the file's first class; a click moves the editor there. */
@RunWith(RobolectricTestRunner::class)
class JavaHierarchyWindowTest {

	/**
	 * Gathers tree rows depth first through every view group, in layout order. A ChildView is
	 * taken whole and not searched further inside.
	 */
	private fun childViews(view: View): List<ChildView> = when (view) {
		is ChildView -> listOf(view)
		is ViewGroup -> (0 until view.childCount).flatMap { childViews(view.getChildAt(it)) }
		else -> emptyList()
	}

	@Test
	fun showsTheMembersOfTheFirstClassAndGoesToTheClickedOne() {
		val controller = AppTestSupport.launch()
		val file = File(AppContext.workspacePath, "Greeter.java")
		file.writeText("public class Greeter {\n\tprivate int count;\n\n\tpublic Greeter() {\n\t}\n\n" +
				"\tpublic void greet(String name) {\n\t\tcount++;\n\t}\n}\n")
		AppTestSupport.viewFile(controller, file)
		val editor = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!

		editor.Hierarchy()
		AppTestSupport.idle()

		val rows = childViews(controller.get().window.decorView)
		val names = rows.map { it.node.name }
		// containsAll is used because other rows may be present as well.
		assertTrue(names.toString(), names.containsAll(listOf("Greeter", "count", "greet")))
		rows.first { it.node.name == "greet" }.performClick()
		AppTestSupport.idle()
		// After the click, the selection starts where the greet declaration begins in the text.
		assertEquals(editor.text.indexOf("public void greet"), Selection.getSelectionStart(editor.text))
	}

	@Test
	fun aFileWithoutAClassShowsAMessage() {
		val controller = AppTestSupport.launch()
		val file = File(AppContext.workspacePath, "package-info.java")
		file.writeText("package demo;\n")
		AppTestSupport.viewFile(controller, file)
		AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!.Hierarchy()
		// The file holds only a package statement, so no class is found, and the exact toast text
		// is compared.
		assertEquals("Make sure the source code is syntactically correct", ShadowToast.getTextOfLatestToast())
	}
}
