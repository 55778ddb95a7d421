/*
 * Drives the New › Java menu actions and checks the files that the Project, Class and Interface
 * dialogs write, their exact text, which Java editors open, and how the class dialog refuses bad
 * input. newJava walks the main window's action tree to the labelled entry, clicks it and returns
 * the dialog shown last. save clicks the positive button and idles the looper, so that writes and
 * toasts happen before the asserts. Each test calls start first, which launches a fresh app.
 */
package com.evretor.templates.java

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class NewJavaTemplatesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Set by start(); reading it before start throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: AppContext

    private fun start() {
        appContext = AppTestSupport.appContext(AppTestSupport.launch())
    }

    // New › Java › <label> from the main menu's actions, then the dialog it shows
    private fun newJava(label: String): AlertDialog {
        // Every action labelled New and then Java is searched, not just the first one. first
        // throws NoSuchElementException when no entry carries the label.
        val action = appContext.windowManager.actions.filter { it.label == "New" }
            .flatMap { it.subActions }.filter { it.label == "Java" }
            .flatMap { it.subActions }.first { it.label == label }
        action.performClick(action.getView())
        AppTestSupport.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * A refused save leaves the dialog showing, so it can be saved again after the fields change.
     */
    private fun save(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    /**
     * Gives the file of each open JavaEditorWindow in window order, which the tests compare with
     * the files just written.
     */
    private fun openEditorFiles() =
        appContext.windowManager.windows.filterIsInstance<JavaEditorWindow>().map { it.file }

    @Test
    fun newJavaProjectMakesSrcLibsAndMainAndOpensIt() {
        start()
        val dialog = newJava("Project")
        dialog.findViewById<EditText>(R.id.project_name).setText("Demo")
        dialog.findViewById<EditText>(R.id.project_package).setText("com.x")
        // project_path is the parent folder; the project itself is made in a subfolder named after
        // the project.
        dialog.findViewById<EditText>(R.id.project_path).setText(tmp.root.path)
        save(dialog)

        assertTrue(File(tmp.root, "Demo/libs").isDirectory)
        // The package com.x becomes the folders com/x under src.
        val main = File(tmp.root, "Demo/src/com/x/Main.java")
        assertTrue(main.readText().startsWith("package com.x;\n\npublic class Main {\n"))
        assertTrue(main.readText().contains("    public static void main(String[] args) {\n"))
        assertFalse(dialog.isShowing)
        // Exactly one Java editor is open, and it shows Main.java.
        assertEquals(listOf(main), openEditorFiles())
    }

    @Test
    fun newClassAndInterfaceAreWrittenIndentedAndOpenedInTheJavaEditor() {
        start()
        val src = tmp.newFolder("p", "src")
        var dialog = newJava("Class")
        dialog.findViewById<EditText>(R.id.name).setText("Hello")
        dialog.findViewById<EditText>(R.id.class_package).setText("com.x")
        // path is a TextView that is set directly instead of through the folder picker.
        dialog.findViewById<TextView>(R.id.path).text = src.path
        dialog.findViewById<CheckBox>(R.id.main_method_option).isChecked = true
        save(dialog)
        val hello = File(src, "com/x/Hello.java")
        // The expected text pins the four-space indent, the indented blank lines around main and
        // the final newline.
        assertEquals("package com.x;\n\npublic class Hello {\n    \n    public static void main(String[] args) {\n" +
                "        System.out.println(\"Hello, World!\");\n    }\n    \n}\n", hello.readText())
        assertFalse(dialog.isShowing)

        dialog = newJava("Interface")
        dialog.findViewById<EditText>(R.id.name).setText("Shape")
        // An empty package writes no package line, so the file starts with a blank line, and the
        // interface gets no public modifier.
        dialog.findViewById<EditText>(R.id.class_package).setText("")
        dialog.findViewById<TextView>(R.id.path).text = src.path
        save(dialog)
        val shape = File(src, "Shape.java")
        assertEquals("\ninterface Shape {\n    \n}\n", shape.readText())
        // Both new files are open, in the order they were saved.
        assertEquals(listOf(hello, shape), openEditorFiles())
    }

    @Test
    fun classDialogRefusesEmptyNameExtensionMissingPathAndExistingFile() {
        start()
        val dir = tmp.newFolder("d")
        File(dir, "Foo.java").writeText("kept")
        val dialog = newJava("Class")
        val name = dialog.findViewById<EditText>(R.id.name)
        val path = dialog.findViewById<TextView>(R.id.path)
        path.text = dir.path
        // The cases run in turn on one dialog: empty, then with the .java suffix, then Foo, which
        // already exists in dir. Each one must give its toast.
        for ((typed, toast) in listOf("" to "Name can't be empty", "Foo.java" to "Don't add .java to the name",
                "Foo" to "File already exists")) {
            name.setText(typed)
            save(dialog)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        name.setText("Bar")
        // With a new name that passes, the empty path is what is left to refuse.
        path.text = ""
        save(dialog)
        assertEquals("Select a path", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // No refused save wrote a file, and the existing Foo.java keeps its content.
        assertEquals(listOf("Foo.java"), dir.list()!!.toList())
        assertEquals("kept", File(dir, "Foo.java").readText())
    }

    @Test
    fun classDialogStartedInTheJavaSourceRootGivesNoPackage() {
        start()
        // The same Java source root layout as the Android dialogs' test. The class dialog must
        // also derive no package from it.
        val root = tmp.newFolder("app", "src", "main", "java")
        val preferences = PreferenceStore(appContext.getContext(), "application")
        preferences.putString("com.evretor.filemanager.key.current_file", root.path)
        preferences.commit()
        assertEquals("", newJava("Class").findViewById<EditText>(R.id.class_package).text.toString())
    }

    @Test
    fun folderPickerStartsAtTheLastFolderAndHandsThatFolderOver() {
        start()
        val dir = tmp.newFolder("last")
        // The file manager remembers the last folder under this key (FileList, FileWindow, FileDialog)
        val preferences = PreferenceStore(appContext.getContext(), "application")
        preferences.putString("com.evretor.filemanager.key.current_file", dir.path)
        preferences.commit()
        val dialog = newJava("Class")
        val path = dialog.findViewById<TextView>(R.id.path)
        assertEquals(dir.path, path.text.toString())

        // The field is changed after the dialog opens, yet the picker still starts at the
        // remembered folder, and its positive button hands that folder back.
        path.text = tmp.root.path
        dialog.findViewById<android.view.View>(R.id.path_selecter).performClick()
        AppTestSupport.idle()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        save(picker)
        assertEquals(dir.path, path.text.toString())
        // Choosing a folder creates nothing inside it.
        assertEquals(0, dir.list()!!.size)
    }
}
