/*
 * Opens two Java files from one project folder in the app under Robolectric. It checks that both
 * editor windows share one project object. That project reports unsaved changes only after one
 * file is edited and its editor has noticed the edit.
 */
package com.evretor.ide

import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.JavaEditorWindow
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun anEditedFileOfTheProjectIsAnUnsavedChangeOfTheProject() {
        val app = AppTestSupport.launch()
        val src = tmp.newFolder("p", "src")
        for (name in listOf("A", "B")) AppTestSupport.viewFile(app, File(src, "$name.java").apply { writeText("class $name {}\n") })
        // Destructuring takes the first two JavaEditorWindow entries and throws if fewer than two
        // are open.
        val (a, b) = AppTestSupport.appContext(app).windowManager.windows.filterIsInstance<JavaEditorWindow>()
        val project = a.project!!
        assertSame(project, b.project)
        assertFalse(project.hasUnsavedChanges())
        b.insert(0, "// edited\n")
        // the editor finds its text changed on a background thread
        AppTestSupport.waitFor { b.isModified }
        assertTrue(project.hasUnsavedChanges())
    }
}
