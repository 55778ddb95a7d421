/*
 * Routes VIEW and EDIT intents to code editor windows by URI. receive first brings forward an open
 * EditorWindow that already has the same URI. Next it asks createEditorWindow for a language
 * window chosen from the extension of the name ToastUtils.getDisplayName returns. Only for file URIs with no
 * usable window does it run the file tool on the path and choose a shell or plain text editor from
 * its output. Every new window gets init with the app context before open, and the Boolean result
 * tells the caller whether the intent was handled.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.util.BuildNot
import com.evretor.editor.EditorWindow
import com.evretor.editor.alif.AlifEditorWindow
import com.evretor.editor.c.CEditorWindow
import com.evretor.editor.cpp.CppEditorWindow
import com.evretor.editor.csharp.CSharpEditorWindow
import com.evretor.editor.css.CSSEditorWindow
import com.evretor.editor.groovy.GroovyEditorWindow
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.javacc.JavaCCEditorWindow
import com.evretor.editor.javascript.JavaScriptEditorWindow
import com.evretor.editor.kotlin.KotlinEditorWindow
import com.evretor.editor.markup.HtmlEditorWindow
import com.evretor.editor.markup.MarkupEditorWindow
import com.evretor.editor.markup.XmlEditorWindow
import com.evretor.editor.objectivec.ObjectiveCEditorWindow
import com.evretor.editor.python.PythonEditorWindow
import com.evretor.editor.shellscript.ShellScriptEditorWindow
import com.evretor.editor.swift.SwiftEditorWindow
import com.evretor.filemanager.FileManager
import java.io.InputStream
import java.io.File

@BuildNot(value = ["com.evretor.jsconsole", "com.evretor.pyconsole", "com.evretor.filemanager"])
class EditorManager(appContext: AppContext) : BasePlugin(appContext), IntentReceiver {
    
    /**
     * Window classes this plugin reports through BasePlugin, in the order listed.
     */
    override fun getWindowClasses(): List<Class<*>> {
        return listOf(
			EditorWindow::class.java,
			JavaEditorWindow::class.java,
			JavaCCEditorWindow::class.java,
			AlifEditorWindow::class.java,
			KotlinEditorWindow::class.java,
			GroovyEditorWindow::class.java,
			CEditorWindow::class.java,
			CppEditorWindow::class.java,
			CSharpEditorWindow::class.java,
			JavaScriptEditorWindow::class.java,
			CSSEditorWindow::class.java,
			MarkupEditorWindow::class.java,
			ObjectiveCEditorWindow::class.java,
			ShellScriptEditorWindow::class.java,
			SwiftEditorWindow::class.java,
			PythonEditorWindow::class.java
        )
    }
    
    @IntentFilter(actions = ["android.intent.action.VIEW", "android.intent.action.EDIT"])
    override fun receive(intent: Intent): Boolean {
        try {
            val uri = intent.getData()!!
			// An open editor for the same URI is re-added instead of opening a second copy, and
			// Uri equality decides the match.
			for (window in getAppContext().findWindows(EditorWindow::class.java)) {
				if (uri == window.getUri()) {
					ToastUtils.showToast(getContext(), "Already exists")
					getAppContext().addWindow(window)
					return true
				}
			}
            // A window whose class AnnotationUtils.isAvailable rejects counts as no match, so the
            // file still falls through to the content check below.
            var window: EditorWindow? = createEditorWindow(uri)
            if (window != null && !AnnotationUtils.isAvailable(window.javaClass)) {
                window = null;
            }
            if (window != null) {
                window.init(getAppContext())
                window.open()
                return true
            } else if (uri.getScheme() == "file") {
                // Reached only for file URIs with no usable language window; other schemes in that
                // case return false.
                var file: File = File(uri.getPath())
                // Ask the "file" tool what kind of content the target holds
                var fileType: String = AppContext.exec("file", "-L", file.getPath()).getInputStream()
                        .readString()
                // Output naming a shell interpreter path opens a shell editor, so a script without
                // an sh extension still gets one.
                if (fileType.contains("/system/bin/sh") ||
                        fileType.contains("/bin/sh") ||
                        fileType.contains("/bin/bash")) {
					// Falls back to the plain EditorWindow when the shell script window class is
					// not available.
					if (AnnotationUtils.isAvailable(ShellScriptEditorWindow::class.java)) {
						window = ShellScriptEditorWindow(uri)
                    } else {
						window = EditorWindow(uri)
                    }
                    window.init(getAppContext())
                    window.open()
                    return true
                } else if (fileType.contains("ASCII") || fileType.contains("UTF")) {
					// ASCII or UTF text opens in the plain editor, while any other output, such as
					// for binary data, leaves the intent unhandled.
					window = EditorWindow(uri)
                    window.init(getAppContext())
                    window.open()
                    return true
                } else {
                    return false
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            // Any exception, including one from running the file tool or reading its output, is
            // printed and reported as unhandled.
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * The first matching branch wins and every comparison is case-sensitive, so only the exact
     * forms listed are recognised. Null means no language window and lets receive try the content
     * check.
     */
    fun createEditorWindow(uri: Uri): EditorWindow? {
        var ext: String = FileManager.getExtensionFromName(ToastUtils.getDisplayName(getContext(), uri))
        if (ext == "txt") {
            return EditorWindow(uri)
        } else if (ext == "ألفية") {
			return AlifEditorWindow(uri)
		} else if (ext == "java") {
            return JavaEditorWindow(uri)
		} else if (ext == "jj") {
			return JavaCCEditorWindow(uri)
		} else if (ext.matches("kt|kts".toRegex())) {
			return KotlinEditorWindow(uri)
		} else if (ext.matches("groovy|gradle".toRegex())) {
			return GroovyEditorWindow(uri)
		} else if (ext == "c") {
			return CEditorWindow(uri)
		} else if (ext.matches("cpp|cc|cxx|C|c\\+\\+|h|hpp|hh|h\\+\\+|hxx".toRegex())) {
			return CppEditorWindow(uri)
        } else if (ext == "cs") {
            return CSharpEditorWindow(uri)
		} else if (ext == "js" || ext == "json") {
			return JavaScriptEditorWindow(uri)
		} else if (ext == "css") {
			return CSSEditorWindow(uri)
		} else if (ext == "xml") {
			return XmlEditorWindow(uri)
		} else if (ext.matches("html?|php\\d?|phps|php-s|pht|phtml".toRegex())) {
			return HtmlEditorWindow(uri)
		} else if (ext.matches("h|m|mm|C".toRegex())) {
			return ObjectiveCEditorWindow(uri)
		} else if (ext == "swift") {
			return SwiftEditorWindow(uri)
		} else if (ext == "sh") {
			return ShellScriptEditorWindow(uri)
		} else if (ext == "py") {
			return PythonEditorWindow(uri)
        } else {
            return null;
        }
    }
}

// The accessor forms this file calls
private fun BasePlugin.getAppContext() = appContext

private fun BasePlugin.getContext() = context

private fun InputStream.readString() = FileUtils.readString(this)
