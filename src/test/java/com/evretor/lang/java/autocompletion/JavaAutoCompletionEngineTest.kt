/*
 * Drives the Java editor under Robolectric. Each test writes sources into the app's workspace,
 * opens one, types "." after an expression and reads the candidates from the AutoCompletionMenu
 * popup's ListView. The first test also checks Ctrl+Q with no row selected and inserting a clicked
 * method. The second completes a fully qualified platform class. The third follows a row's info
 * button into AndroidDocsWindow and compares its url.
 */
package com.evretor.lang.java.autocompletion

import android.view.KeyEvent
import android.widget.ListView
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.AndroidDocsWindow
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.R
import com.evretor.ide.java.JavaProject
import com.evretor.lang.AutoCompletionMenu
import com.evretor.lang.AutoCompletionView
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Completion in the Java editor of a project file: after "." the members of the expression's type. */
@RunWith(RobolectricTestRunner::class)
class JavaAutoCompletionEngineTest {

    /**
     * Index and popup checks poll through this instead of asserting at once, since the results
     * appear later.
     */
    private fun waitFor(condition: () -> Boolean) = AppTestSupport.waitFor(condition = condition)

    /** The file being edited and the class it uses each hold an unfinished statement before a "}". */
    @Test
    fun offersTheMembersOfALocalVariablesTypeAndInsertsAMethodWithParentheses() {
        val controller = AppTestSupport.launch()
        // Both files go under Shapes/src in package com.example, so Main uses Circle without an
        // import.
        val src = File(AppContext.workspacePath, "Shapes/src")
        File(src, "com/example").mkdirs()
        File(src, "com/example/Circle.java").writeText("package com.example;\npublic class Circle {\n" +
                "    public double radius;\n    private int secret;\n    public double area() { return radius; }\n" +
                // a statement without its semicolon before "}" does not keep the class out of the index
                "    public void roll() {\n        area()\n    }\n}\n")
        val main = File(src, "com/example/Main.java")
        // Main holds two unfinished statements: "circle" on a local of the project's Circle type,
        // and "sb" on a platform StringBuilder; only the first is completed here.
        main.writeText("package com.example;\n\npublic class Main {\n    void run() {\n        Circle circle = new Circle();\n" +
                "        circle\n    }\n    void log() {\n        StringBuilder sb = new StringBuilder();\n        sb\n    }\n}\n")

        AppTestSupport.viewFile(controller, main)
        val window = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
        // the project's indexer runs in the background
        waitFor { (window.project as JavaProject).index.containsNode("com.example.Circle") }

        // indexOf("circle\n") skips the declaration line, which ends in ";", so the caret lands
        // right after the bare identifier, before its newline.
        val dot = window.text.indexOf("circle\n") + "circle".length
        window.editorView.setSelection(dot)
        window.editorView.insertText(".")
        // The as? cast gives null, and so false, while the latest popup is missing or of another
        // kind.
        waitFor { (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as? AutoCompletionMenu)?.isShowing() == true }

        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as AutoCompletionMenu
        val list = menu.contentView as ListView
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as JavaNode).name }
        assertTrue(names.toString(), names.containsAll(listOf("radius", "area", "roll")))
        // The private field must stay hidden, while the public members must all be offered,
        // including roll, whose body lacks a semicolon.
        assertTrue(names.toString(), "secret" !in names)
        // Ctrl+Q asks for the selected row's info: after a touch (touch mode) no row is selected
        list.onTouchModeChanged(true)
        assertEquals(null, list.selectedView)
        val editText = window.editorView.findViewById<android.view.View>(R.id.editor)
        // The key event carries Ctrl in its meta state; the menu must still be showing afterwards.
        window.editorView.onKey(editText, KeyEvent.KEYCODE_Q, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0, KeyEvent.META_CTRL_ON))
        assertTrue(menu.isShowing())

        // a click on the method's row inserts it with "()"
        val row = list.adapter.getView(names.indexOf("area"), null, list) as AutoCompletionView
        row.performClick()
        AppTestSupport.idle()
        // The expected line keeps the eight-space indent, adds "." and "()" after circle, and adds
        // no semicolon.
        assertTrue(window.text.toString(), window.text.contains("        circle.area()\n"))
    }

    @Test
    fun offersTheStaticMembersOfAFullyQualifiedPlatformClassInAProjectThatSharesItsFirstPackage() {
        val controller = AppTestSupport.launch()
        val main = File(AppContext.workspacePath, "Notes/src/org/example/Main.java")
        main.parentFile!!.mkdirs()
        main.writeText("package org.example;\n\npublic class Main {\n    void run() {\n        Object o = org.json.JSONObject\n    }\n}\n")
        AppTestSupport.viewFile(controller, main)
        val window = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
        waitFor { (window.project as JavaProject).index.containsNode("org.example.Main") }

        window.editorView.setSelection(window.text.indexOf("JSONObject\n") + "JSONObject".length)
        window.editorView.insertText(".")
        waitFor { (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as? AutoCompletionMenu)?.isShowing() == true }
        val list = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as AutoCompletionMenu).contentView as ListView
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as JavaNode).name }
        // NULL is a static field of JSONObject and class is the class literal, so both belong to a
        // type's static completions.
        assertTrue(names.toString(), names.containsAll(listOf("NULL", "class")))
    }

    @Test
    fun infoOnAPlatformMemberOpensItsReferencePage() {
        val controller = AppTestSupport.launch()
        val file = File(AppContext.workspacePath, "Note.java")
        file.writeText("public class Note {\n    void run() {\n        java.util.ArrayList<String> list = null;\n        list\n    }\n}\n")
        AppTestSupport.viewFile(controller, file)
        val window = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!

        window.editorView.setSelection(window.text.indexOf("list\n") + "list".length)
        window.editorView.insertText(".")
        waitFor { (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as? AutoCompletionMenu)?.isShowing() == true }
        val list = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as AutoCompletionMenu).contentView as ListView
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as JavaNode).name }
        val row = list.adapter.getView(names.indexOf("size"), null, list)
        // The info button inside the row, not a click on the row itself, opens the page for size.
        row.findViewById<android.view.View>(R.id.info_button).performClick()
        AppTestSupport.idle()

        val docs = AppTestSupport.appContext(controller).findWindow(AndroidDocsWindow::class.java)!!
        // the page of a parameterized type's member is its class's page, without type arguments
        assertEquals("https://developer.android.com/reference/java/util/ArrayList.html#size()", docs.url)
        // a nested class's page keeps the dot between the outer and the inner class
        val listener = JavaContext().findClass("android.view.View.OnClickListener")!!
        docs.open(listener.children.first { it.name == "onClick" } as JavaNode)
        AppTestSupport.idle()
        assertEquals("https://developer.android.com/reference/android/view/View.OnClickListener.html#onClick(android.view.View)", docs.url)
    }
}
