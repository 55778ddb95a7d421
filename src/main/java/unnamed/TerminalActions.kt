/*
 * Plugin with two UI actions: one opens a fresh terminal window, the other creates a shell script
 * and opens it in the script editor. getWindowClasses reports TerminalWindow as the window type
 * this plugin provides.
 */
package unnamed

import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.shellscript.ShellScriptEditorWindow
import com.evretor.filemanager.FileDialog
import com.evretor.terminal.TerminalWindow
import java.io.File
import java.io.IOException

@Build(
    value = ["com.evretor.ide", "com.evretor.ide.java", "com.evretor.terminal",
        "com.evretor.editor.shellscript", "com.evretor.pyconsole"]
)
class TerminalActions(appContext: AppContext) : BasePlugin(appContext) {

    override fun getWindowClasses(): List<Class<*>> {
        return listOf<Class<*>>(TerminalWindow::class.java)
    }

    @UIAction(label = "Terminal", path = "Show")
    fun Show(): Boolean {
        // Each call creates a new TerminalWindow, so terminals accumulate rather than being
        // reused; the window is initialized with appContext before open.
        val window = TerminalWindow()
        window.init(appContext)
        window.open()
        ToastUtils.showToast(context, "A new terminal was opened")
        return true
    }

    @UIAction(
        label = "Script", path = "New::Shell"
    )
    @Build(value = ["com.evretor.ide", "com.evretor.terminal", "com.evretor.editor.shellscript"])
    fun NewShellScript(): Boolean {
        // The dialog runs in SAVE_MODE with "sh" as its extension, and nothing is written until
        // the user picks a file.
        val dialog = FileDialog(appContext)
        dialog.setMode(FileDialog.SAVE_MODE)
        dialog.title = "New Script"
        dialog.setFileExtension("sh")
        val scriptText = "#!/system/bin/sh\n\necho Hello, World!\n"
        // On selection, writes the script and marks it executable. On an IOException the listener
        // returns false, so the editor is not opened.
        dialog.setOnFileSelectedListener listener@{ output: File ->
            try {
                FileUtils.writeText(scriptText, output)
                output.setExecutable(true)
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "Couldn't create shell script", Toast.LENGTH_LONG).show()
                return@listener false
            }
            val window = ShellScriptEditorWindow(ToastUtils.toUri(output))
            window.init(appContext)
            window.open()
            true
        }
        dialog.open()
        // Returns true as soon as the dialog is shown, before any file is chosen or written.
        return true
    }
}
