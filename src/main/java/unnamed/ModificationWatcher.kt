/*
 * Runs a background thread that compares the editor's text with the last known file contents and
 * sets the window's isModified flag to match. The editor text is read on the UI thread, and the
 * loop waits for that read to finish before comparing. After each comparison the thread waits on
 * itself until start() interrupts it. start() also replaces the thread if it has ended. The loop
 * runs only while the window is open.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.editor.EditorWindow
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class ModificationWatcher(
        private val editorWindow: EditorWindow) : Runnable {

    /**
     * Kept in a var because a terminated Thread cannot be restarted, so start() makes a new one.
     */
    private var watchThread = Thread(this)
    private var fileText: String? = null
    private var editorText: String? = null
    private val appContext: AppContext

    init {
        appContext = editorWindow.appContext
    }

    fun start() {
        when (watchThread.state) {
            Thread.State.NEW -> watchThread.start()
            Thread.State.TERMINATED -> {
                watchThread = Thread(this)
                watchThread.start()
            }
            else -> watchThread.interrupt()
        }
    }

    /**
     * Only stores the baseline; the comparison happens on the next start().
     */
    fun setFileText(originalText: String) {
        this.fileText = originalText
    }

    // The names EditorWindow calls: the saved text, a new comparison, and restored backup text
    fun setSavedText(text: String) = setFileText(text)

    fun checkText() = start()

    fun onTextRestored() = loadFileText()

    /**
     * Reads the whole content into memory and decodes it with the platform default charset. If
     * reading fails, whatever bytes were copied, possibly none, become fileText.
     */
    fun loadFileText() {
        val context = appContext.context
        val uri = editorWindow.uri

        var input: InputStream? = null
        val copy = ByteArrayOutputStream()
        try {
            input = context.contentResolver.openInputStream(uri)
            FileUtils.copyStream(input!!, copy)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // Closing errors are swallowed, including when openInputStream failed and input is
                // still null.
                input!!.close()
            } catch (ignored: Exception) {
            }
        }
        fileText = copy.toString()
    }

    override fun run() {
        while (editorWindow.isOpen) {
            try {
                AppContext.runOnUiThreadAndWait {
                    editorText = editorWindow.text.toString()
                }

                // A null fileText never equals the read text, so the window counts as modified
                // until a baseline is set.
                val fileTextModified = fileText != editorText
                // The flag is posted only when it differs from the computed state, so matching
                // states cause no UI work.
                if (!fileTextModified && editorWindow.isModified) {
                    AppContext.runOnUiThread {
                        editorWindow.isModified = false
                    }
                } else if (fileTextModified && !editorWindow.isModified) {
                    AppContext.runOnUiThread {
                        editorWindow.isModified = true
                    }
                }

                // interrupted() clears the flag, so a start() that happened during the comparison
                // triggers another pass instead of a wait.
                if (!Thread.interrupted()) waitOn(this)
            } catch (ignored: InterruptedException) {
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}

private val EditorWindow.isOpen: Boolean
    get() = isOpen()
