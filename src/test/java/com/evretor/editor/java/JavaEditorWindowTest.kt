package com.evretor.editor.java

import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.EditorWindowTest.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Highlight
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JavaEditorWindowTest {

    private val app = AppTestSupport.launch()

    private fun open(text: String): JavaEditorWindow {
        val file = File(AppContext.workspacePath, "Main.java").apply { writeText(text) }
        AppTestSupport.viewFile(app, file)
        return AppTestSupport.appContext(app).windowManager.windows.filterIsInstance<JavaEditorWindow>().single()
    }

    @Test
    fun typingIndentsClosesBracketsAndContinuesBlockComments() {
        val window = open("class Main {\n    ")
        window.cursor = window.text.length
        // A closing brace typed on the last line goes back one level
        window.insert("}")
        assertEquals("class Main {\n}", window.text.toString())
        window.cursor = 12
        window.insert("\n")
        assertEquals("class Main {\n    \n}", window.text.toString())

        // EditorWindow.insert types at one start index, so each typed new line is one call
        window.insert("void f(")
        assertEquals("class Main {\n    void f()\n}", window.text.toString())
        window.cursor = 25
        window.insert(" {")
        assertEquals("class Main {\n    void f() {}\n}", window.text.toString())
        // Under Robolectric glyphs have no width, so the caret the bracket completion moves back is placed by hand
        window.cursor = 27
        window.insert("\n")
        assertEquals("class Main {\n    void f() {\n        \n    }\n}", window.text.toString())

        window.insert("/**")
        window.insert("\n")
        assertTrue(window.text.toString(), window.text.startsWith("class Main {\n    void f() {\n        /**\n         * \n         */"))
        window.insert("\"")
        assertTrue(window.text.toString(), window.text.contains("         * \"\"\n"))

        // A block comment closed on its own line is not continued
        window.setText("class Main {\n    /* note */\n}")
        AppTestSupport.idle()
        window.cursor = window.text.indexOf("*/") + 2
        window.insert("\n")
        assertEquals("class Main {\n    /* note */\n    \n}", window.text.toString())
    }

    @Test
    fun theColourSettingsHighlightTheText() {
        val window = open("class Main {\n    String s = \"text\"; // note\n}\n")
        waitFor { window.text.getSpans(0, window.text.length, Highlight::class.java).size >= 3 }
        val spans = window.text.getSpans(0, window.text.length, Highlight::class.java)
        val covered = spans.map { window.text.subSequence(window.text.getSpanStart(it), window.text.getSpanEnd(it)).toString() }
        assertTrue(covered.toString(), covered.containsAll(listOf("class", "\"text\"")))
        // A block comment being typed at the end of the text is coloured to the end
        window.cursor = window.text.length
        window.insert("/* end *")
        val end = window.text.length
        waitFor { window.text.getSpans(0, end, Highlight::class.java).any { window.text.getSpanStart(it) == end - 8 && window.text.getSpanEnd(it) == end } }
    }
}
