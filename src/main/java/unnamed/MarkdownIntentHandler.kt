/*
 * Handles VIEW intents for file URIs ending in .md or .markdown. It runs the external mdtohtml
 * command on the file and reads the command's whole output into memory. It then shows that output
 * as text in a new browser window titled with the file name. It returns true when the window opens
 * and false when an IOException occurs.
 */
package unnamed

import android.content.Intent
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.ui.setTitle
import com.evretor.browser.BrowserWindow
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class MarkdownIntentHandler : BasePlugin, IntentReceiver {

	constructor(appContext:AppContext) : super(appContext)

	@IntentFilter(schemes=["file"], actions=["android.intent.action.VIEW"], paths=[".*?\\.(md|markdown)"])
	override fun receive(intent:Intent):Boolean {
		// The !! throws if the intent carries no data URI.
		var uri = intent.data!!
		var file = File(uri.path)

		try {
			var process = AppContext.exec("mdtohtml", file.path)
			var baos = ByteArrayOutputStream()

			FileUtils.copyStream(process.inputStream, baos)

			var browser = BrowserWindow()
			browser.init(appContext)

			browser.setTitle(file.name)
			// ByteArrayOutputStream.toString decodes the output with the platform default charset.
			browser.loadText(baos.toString())
			browser.open()

			return true
		} catch (e:IOException) {
			e.printStackTrace()
		}
		return false
	}
	
}
