/*
 * Drives the Java editor's import action end to end under Robolectric. Each test writes a small
 * project under the workspace's Shapes/src and opens Main.java. It then waits until the background
 * index holds the project classes, calls Import, and checks the rewritten text and the toast. The
 * toast count is read before Import so that only toasts shown after that point are counted. A
 * simple name with more than one candidate brings up an alert dialog, and the item picked or the
 * cancel decides that import.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.ide.java.JavaProject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Import (Ctrl+Alt+O) in the Java editor of a project file. */
@RunWith(RobolectricTestRunner::class)
class ImportOptimizerTest {

    /**
     * The timeout message is built only when the wait fails, from the current state; with the
     * default state it reads "timed out: null".
     */
    private fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) =
        AppTestSupport.waitFor(message = { "timed out: " + state() }, condition = condition)

    @Test
    fun dropsUnusedImportsAddsMissingOnesSortedAsksWhenAmbiguousAndToastsOnce() {
        val controller = AppTestSupport.launch()
        val src = File(AppContext.workspacePath, "Shapes/src")
        File(src, "com/example").mkdirs()
        File(src, "com/example/Square.java").writeText("package com.example;\npublic class Square { }\n")
        File(src, "com/example/Circle.java").writeText("package com.example;\npublic class Circle { }\n")
        val main = File(src, "com/example/app/Main.java")
        main.parentFile!!.mkdirs()
        main.writeText("package com.example.app;\n\nimport java.util.Map;\n\npublic class Main {\n    Square square;\n    Circle circle;\n}\n")

        AppTestSupport.viewFile(controller, main)
        val window = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
        // the project's indexer runs in the background
        val index = (window.project as JavaProject).index
        // Import runs only after both classes are indexed, so it can resolve Square and Circle.
        waitFor { index.containsNode("com.example.Square") && index.containsNode("com.example.Circle") }
        // This is the baseline count, so the later assertions measure only the toasts that Import
        // shows.
        val toasts = ShadowToast.shownToastCount()

        window.Import()
        // Circle is also android.telephony.CbGeoUtils.Circle in the platform index: the user picks one
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The project's own class is listed before the platform one, so item 0 below picks
        // com.example.Circle.
        assertEquals(listOf("com.example.Circle", "android.telephony.CbGeoUtils.Circle"), dialog.items.map { it.toString() })
        dialog.clickOnItem(0)
        // The wait needs both the Square import in the text and one new toast; the state lambda
        // puts both into any timeout message.
        waitFor({ "${window.text} / ${ShadowToast.getTextOfLatestToast()}" }) {
            window.text.contains("import com.example.Square;") && ShadowToast.shownToastCount() > toasts
        }

        // java.util.Map is dropped because nothing uses it, and the two new imports are sorted, so
        // Circle comes before Square.
        assertEquals("package com.example.app;\n\nimport com.example.Circle;\nimport com.example.Square;\n\n" +
                "public class Main {\n    Square square;\n    Circle circle;\n}\n", window.text.toString())
        // One toast covers the whole run, not one per import.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        // 2 counts Circle, chosen in the dialog, and Square, resolved directly.
        assertEquals("Imported 2 classes", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importsAClassWhoseNameBeginsAnImportedOneAndGoesOnWhenTheChoiceIsDismissed() {
        val controller = AppTestSupport.launch()
        val src = File(AppContext.workspacePath, "Shapes/src")
        File(src, "com/example").mkdirs()
        File(src, "com/example/Circle.java").writeText("package com.example;\npublic class Circle { }\n")
        val main = File(src, "com/example/app/Main.java")
        main.parentFile!!.mkdirs()
        // ListIterator is imported and List is not, so an imported name that begins with "List"
        // must not count as importing List.
        main.writeText("package com.example.app;\n\nimport java.util.ListIterator;\n\npublic class Main {\n" +
                "    List<String> names;\n    ListIterator<String> it;\n    Circle circle;\n}\n")

        AppTestSupport.viewFile(controller, main)
        val window = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
        val index = (window.project as JavaProject).index
        waitFor { index.containsNode("com.example.Circle") }
        val toasts = ShadowToast.shownToastCount()

        window.Import()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // back: Circle stays as it is, the other imports are still made
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        waitFor({ "${window.text} / ${ShadowToast.getTextOfLatestToast()}" }) { ShadowToast.shownToastCount() > toasts }

        // After the cancel Circle gets no import, and List is still added, sorted before
        // ListIterator.
        assertEquals("package com.example.app;\n\nimport java.util.List;\nimport java.util.ListIterator;\n\n" +
                "public class Main {\n    List<String> names;\n    ListIterator<String> it;\n    Circle circle;\n}\n", window.text.toString())
        // With one import the toast names the class rather than giving a count.
        assertEquals("Imported java.util.List", ShadowToast.getTextOfLatestToast())
    }
}
