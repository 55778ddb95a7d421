/*
 * Handles VIEW intents whose data ends in .html or .htm by showing it in a browser window. A
 * window already showing the same URI is brought back instead of opening another. Content URIs
 * first show a warning dialog, then still open. It returns false only when the intent has no data.
 */
package unnamed

import android.content.Intent
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.ui.InfoDialog
import com.evretor.app.ui.setTitle
import com.evretor.app.util.Build
import com.evretor.browser.BrowserWindow
import java.io.File

@Build("com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor.html", "com.evretor.ide.web")
class HtmlFileReceiver(appContext: AppContext): BasePlugin(appContext), IntentReceiver {
    @IntentFilter(actions = [Intent.ACTION_VIEW], paths = [".*?\\.(html|htm)"])
    override fun receive(intent: Intent): Boolean {
        intent.data?.let { uri ->
            for (candidate in appContext.findWindows(BrowserWindow::class.java)) {
                // The first open browser window with the intent's URI is reused.
                if (candidate.uri == uri) {
                    Toast.makeText(context, "File already open", Toast.LENGTH_LONG).show()
                    appContext.addWindow(candidate)
                    return true
                }
            }

            if (uri.scheme == "content") {
                InfoDialog(appContext, File(AppContext.homePath, "text/warnings/content_uri_warning.html")).apply {
                    setTitle("Warning")
                    open()
                }
            }

            BrowserWindow().apply {
                init(appContext)
                loadUri(uri)
                open()
            }

            return true
        }

        return false
    }
}
