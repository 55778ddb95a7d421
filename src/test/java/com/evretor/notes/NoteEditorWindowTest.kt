/*
 * Types plain text, turns bold on and types more, then closes the note editor. It loads the same
 * note in a fresh NoteEditorWindow to check that the saved text and its BoldSpan come back.
 */
package com.evretor.notes

import com.evretor.app.core.AppTestSupport
import com.evretor.app.text.style.BoldSpan
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.NoteXml

@RunWith(RobolectricTestRunner::class)
class NoteEditorWindowTest {
    private val context = AppTestSupport.appContext(AppTestSupport.launch())

    @Test
    fun aBoldWordAfterPlainTextIsTheOnlyBoldTextWhenTheNoteIsOpenedAgain() {
        // The file is deleted first so the note starts empty.
        val note = Note(File(NoteXml.getNotesDir(), "bold.xml").apply { delete() })
        val editor = NoteEditorWindow(note).also { it.init(context); it.open() }
        editor.getText().append("Hello ")
        editor.Bold()
        editor.getText().append("world")
        editor.close()

        val text = NoteEditorWindow(note).also { it.init(context) }.getText()
        assertEquals("Hello world", text.toString())
        val bold = text.getSpans(0, text.length, BoldSpan::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) }
        // "Hello " is six characters and "world" five, so the one bold span runs from 6 to 11.
        assertEquals(listOf(6 to 11), bold)
    }
}
