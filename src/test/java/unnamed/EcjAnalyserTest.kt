package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.R
import com.evretor.ide.Problem
import com.evretor.packagemanager.PackageManager
import java.io.File
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Diagnostics: with the ecj package the app ships installed, the Java editor's gutter shows what ecj reports. */
@RunWith(RobolectricTestRunner::class)
class EcjAnalyserTest {

	@Test
	fun installedEcjReportsTheEditorsErrorsInItsGutter() {
		val controller = AppTestSupport.launch()
		// the first start installs the ecj package that the app ships
		assertTrue(PackageManager.isInstalled("ecj"))

		val file = File(AppContext.workspacePath, "Broken.java")
		file.writeText("public class Broken {\n\tint count = \"one\";\n}\n")
		AppTestSupport.viewFile(controller, file)
		val editor = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
		waitForProblemAt(editor, 1)
		val problem = editor.symbolView.getSymbolsAt(1).single().data as Problem
		assertEquals(Problem.Type.ERROR, problem.type)
		assertTrue(problem.message, problem.message.contains("Type mismatch"))
		assertEquals(R.drawable.ic_error_outline_24dp, editor.icon)
	}

	@Test
	fun aReportLongerThanThePipeBufferIsShown() {
		val controller = AppTestSupport.launch()
		// ecj reports 100 errors, each with its source line: more than a pipe holds before it is read
		val file = File(AppContext.workspacePath, "Many.java")
		file.writeText("public class Many {\n" + (0 until 100).joinToString("") { "\tint n$it = \"${"x".repeat(400)}\";\n" } + "}\n")
		AppTestSupport.viewFile(controller, file)
		val editor = AppTestSupport.appContext(controller).findWindow(JavaEditorWindow::class.java)!!
		waitForProblemAt(editor, 1)
		assertEquals(Problem.Type.ERROR, (editor.symbolView.getSymbolsAt(1).single().data as Problem).type)
	}

	private fun waitForProblemAt(editor: JavaEditorWindow, line: Int) {
		val deadline = System.currentTimeMillis() + 120000
		while (editor.symbolView.getSymbolsAt(line).isEmpty()) {
			if (System.currentTimeMillis() > deadline) throw AssertionError("no problem shown; window icon error: " + (editor.icon == R.drawable.ic_error_outline_24dp))
			Thread.sleep(200)
			// the gutter places a symbol once the line layout exists (it retries after 250 ms)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
		}
	}
}
