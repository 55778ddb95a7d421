/*
 * Stands in for the host part of qpm: on a device bin/qpm starts the app's own
 * com.evretor.packagemanager.Main with the app's Android runtime. Here stubs/bin/qpm starts a JVM
 * on this class, which runs that Main inside a Robolectric sandbox (so android.os.Build and org.json
 * are Android's) with the command's arguments unchanged; Main's output is the command's output.
 */
package qpm

import android.app.Application
import com.evretor.packagemanager.Main
import org.junit.Test
import java.io.OutputStream
import java.io.PrintStream
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QpmRunner {

	@Test
	fun run() {
		val args = System.getProperty(ARGS_PROPERTY, "")
		Main.main(if (args.isEmpty()) arrayOf() else args.split(SEPARATOR).toTypedArray())
	}

	companion object {
		private const val ARGS_PROPERTY = "qpm.args"
		private const val SEPARATOR = "\u0000"

		@JvmStatic
		fun main(args: Array<String>) {
			System.setProperty(ARGS_PROPERTY, args.joinToString(SEPARATOR))
			// As the runner starts, Robolectric warns on stderr of each SDK this JVM can't run: not the command's output
			val err = System.err
			System.setErr(PrintStream(OutputStream.nullOutputStream()))
			val runner = try { RobolectricTestRunner(QpmRunner::class.java) } finally { System.setErr(err) }
			val result = JUnitCore().run(Request.runner(runner))
			for (failure in result.failures) failure.exception.printStackTrace()
			System.exit(if (result.wasSuccessful()) 0 else 1)
		}
	}
}
