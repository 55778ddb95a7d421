/*
 * Robolectric tests check two editor rules. First, the editor manager picks the window class from
 * a file name's extension. Second, the XML editor window completes comments, closing tags and
 * block indents as text is typed. Each typing case resets the text with setText, lets the main
 * looper idle, and then places the cursor before calling insert.
 */
package com.evretor.editor

import android.net.Uri
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.cpp.CppEditorWindow
import com.evretor.editor.kotlin.KotlinEditorWindow
import com.evretor.editor.markup.XmlEditorWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.EditorManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {

    @Test
    fun theExtensionPicksTheWindowClassAndMarkupCompletesComments() {
        val app = AppTestSupport.launch()
        val appContext = AppTestSupport.appContext(app)
        val manager = appContext.getService(EditorManager::class.java)
        // Returns the class of the created window, or null when the manager makes none, as it does
        // for a name with no extension such as README.
        fun windowFor(name: String) = manager.createEditorWindow(Uri.fromFile(File(AppContext.workspacePath, name)))?.javaClass
        assertEquals(CppEditorWindow::class.java, windowFor("lib.c++"))
        assertEquals(CppEditorWindow::class.java, windowFor("lib.h++"))
        assertEquals(KotlinEditorWindow::class.java, windowFor("build.gradle.kts"))
        assertEquals(EditorWindow::class.java, windowFor("notes.txt"))
        assertNull(windowFor("README"))

        val file = File(AppContext.workspacePath, "layout.xml").apply { writeText("") }
        val xml = XmlEditorWindow(Uri.fromFile(file))
        xml.init(appContext)
        AppTestSupport.idle()
        xml.cursor = 0
        xml.insert("<!-")
        xml.insert("-")
        // The dash that completes <!-- brings in the matching -->, which gives <!---->. Without
        // the !, the same two steps give only <--.
        assertEquals("<!---->", xml.text.toString())
        xml.setText("")
        AppTestSupport.idle()
        xml.cursor = 0
        xml.insert("<-")
        xml.insert("-")
        assertEquals("<--", xml.text.toString())
        // A typed tag gets its closing tag; a self-closing one gets none, even while another tag is still open
        xml.setText("")
        AppTestSupport.idle()
        xml.cursor = 0
        xml.insert("<div>")
        assertEquals("<div></div>", xml.text.toString())
        xml.setText("<div>\n")
        AppTestSupport.idle()
        xml.cursor = 6
        xml.insert("<b/>")
        assertEquals("<div>\n<b/>", xml.text.toString())
    }

    @Test
    fun styleAndScriptTagsWithAttributesIndentTheirBlocksAsWithout() {
        val app = AppTestSupport.launch()
        val file = File(AppContext.workspacePath, "page.xml").apply { writeText("") }
        val xml = XmlEditorWindow(Uri.fromFile(file))
        xml.init(AppTestSupport.appContext(app))
        AppTestSupport.idle()
        // The text a new line typed at the end of the block gives after the start tag
        fun typed(block: String): String {
            xml.setText(block)
            AppTestSupport.idle()
            xml.cursor = block.length
            xml.insert("\n")
            // Cuts the text off before the start tag's closing bracket. Blocks whose tags differ
            // only in attributes can then be compared as equal strings.
            return xml.text.substring(block.indexOf('>'))
        }
        // Each side types a new line after a brace opened inside the block. Equal results mean the
        // attributes do not change the indent.
        assertEquals(typed("<style>\n    p {"), typed("<style type=\"text/css\">\n    p {"))
        assertEquals(typed("<script>\n    if (a) {"), typed("<script type=\"text/javascript\">\n    if (a) {"))
    }
}
