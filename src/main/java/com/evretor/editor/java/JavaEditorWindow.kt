/*
 * Sets up a C-family editor for Java source. On init it creates an autocompletion engine, then
 * looks for a project containing the file and picks the analyser, index and debugger to match. A
 * file outside any project gets a standalone JavaAnalyser and a new JavaDebugger. An Android
 * project or a plain Java project instead contributes its Java index to the engine and supplies
 * its own debugger. Run and debug pass the file path to the console's javabuilder command, and
 * debug also relies on the debugger chosen in init, so init must come first. Import and Hierarchy
 * are UI actions, and the setting methods map stored values onto highlighting, indentation and
 * feature toggles.
 */
package com.evretor.editor.java

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.console.Console
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.ide.Project
import com.evretor.ide.android.AndroidProject
import com.evretor.ide.java.JavaProject
import com.evretor.lang.java.autocompletion.JavaAutoCompletionEngine
import com.evretor.lang.java.index.JavaIndex
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import unnamed.CFamilyPatterns
import unnamed.DebugPorts
import unnamed.ImportTask
import unnamed.JavaAnalyser
import unnamed.AndroidAnalyser
import unnamed.JavaDebugger
import unnamed.JavaKeywordPatterns
import unnamed.OffsetterPatterns
import unnamed.ProjectDetector
import unnamed.ToastUtils
import unnamed.execute

@Build("com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor", "com.evretor.editor.java")
class JavaEditorWindow(uri: Uri): CFamilyEditorWindow(uri), AppActivity.OnDestroyListener {

    @Transient
    private var hierarchyWindow: JavaHierarchyWindow? = null

    override fun isRunnable() = true

    override fun getOffsetters() = OffsetterPatterns.offsetters()

    override fun getDeoffsetters() = OffsetterPatterns.deoffsetters()

    override fun getQuotes() = listOf(
            CFamilyPatterns.doubleQuotes(),
            CFamilyPatterns.singleQuotes())

    override fun getComments() = listOf(
            CFamilyPatterns.lineComments(),
            CFamilyPatterns.blockComments())

    override fun init() {
        super.init()
        // The engine is created before the project lookup, so a project's index can be added to it
        // below.
        val engine = JavaAutoCompletionEngine.create(this)
        this.engine = engine
        // Project-aware setup needs both a file and a project root found above it. A buffer with
        // no file, or a file outside any project, takes the standalone branch.
        val root = file?.let { Project.findProjectRoot(it) }
        if (file == null || root == null) {
            analyser = JavaAnalyser(this)
            debugger = JavaDebugger()
        } else {
            // For an Android project, an analyser is assigned only on API level 21 (Lollipop) or
            // higher. On older platforms this method assigns none, so analyser keeps whatever
            // value it already had.
            if (ProjectDetector.isAndroidProject(root)) {
                // Both open calls are asserted non-null, so a project that fails to open throws
                // here.
                val androidProject = AndroidProject.open(appContext, root)!!
                this.project = androidProject
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    analyser = AndroidAnalyser(this, androidProject)
                }
                // The cast requires the project index to be a JavaIndex, otherwise it throws
                // ClassCastException.
                engine.addIndex(androidProject.index as JavaIndex)
                debugger = androidProject.debugger
            } else {
                val javaProject = JavaProject.open(appContext, root)!!
                this.project = javaProject
                analyser = JavaAnalyser(this, javaProject)
                engine.addIndex(javaProject.index as JavaIndex)
                debugger = javaProject.debugger
            }
        }
    }

    /**
     * Returns false after showing a toast when there is no file to build. Otherwise it queues the
     * javabuilder command on the console and returns true.
     */
    override fun run(): Boolean {
        val file = this.file
        if (file == null) {
            ToastUtils.showToast(context, "Open the file inside the app")
            return false
        }
        val console = appContext.getService(Console::class.java)
        console.executeCommand("javabuilder", "-r", file.path)
        return true
    }

    override fun debug(): Boolean {
        val file = this.file
        if (file == null) {
            ToastUtils.showToast(context, "Open the file inside the app")
            return false
        }
        val console = appContext.getService(Console::class.java)
        // A free port is chosen for each debug run and passed to javabuilder along with the file
        // path.
        val port = DebugPorts.findFreePort()
        console.executeCommand("javabuilder", "-r", "-d", port.toString(), file.path)
        // Starting the debugger is posted through AppContext rather than called inline, so it runs
        // after the console command has been issued. The cast relies on init having assigned a
        // JavaDebugger.
        AppContext.post { (debugger as JavaDebugger).start() }
        return true
    }

    /**
     * Only O pressed with both Ctrl and Alt is consumed, returning true. Every other key event
     * goes to the base handler.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val isCtrlPressed = event.isCtrlPressed
        val isAltPressed = event.isAltPressed
        // Ctrl+Alt+O runs the import action
        if (keyCode == android.view.KeyEvent.KEYCODE_O
                && isCtrlPressed
                && isAltPressed) {
            Import()
            return true
        }

        return super.onKey(view, keyCode, event)
    }

    @UIAction(icon = 2131165324, priority = -2, index = 1)
    fun Import(): Boolean {
        ImportTask(this).execute()
        return true
    }

    @UIAction(priority = -1, index = 1)
    fun Hierarchy(): Boolean {
        // The window's own init already calls refresh. So a new window is parsed once, and an
        // existing one is reparsed against the current text before opening.
        if (hierarchyWindow == null) {
            hierarchyWindow = JavaHierarchyWindow(this)
            hierarchyWindow!!.init(appContext)
        } else hierarchyWindow!!.refresh()
        hierarchyWindow!!.open()
        return true
    }

    /**
     * Both hidden toggles invert their value: enabled true becomes
     * setAutoCompletionDisabled(false), and likewise for error checking.
     */
    @Setting(path = "Editor.Java", hidden = true)
    fun AutocompletionEnabled(enabled: Boolean) {
        setAutoCompletionDisabled(!enabled)
    }

    @Setting(path = "Editor.Java", hidden = true)
    fun ErrorCheckingEnabled(enabled: Boolean) {
        setErrorCheckingDisabled(!enabled)
    }

    @Setting(path = "Editor.Java.Highlighting", type = SettingType.COLOR, minimum = 0xff000080.toInt())
    fun Keywords(color: Int) {
        editorView?.highlight(JavaKeywordPatterns.keywords(), color, true)
    }

    @Setting(path = "Editor.Java.Highlighting", type = SettingType.COLOR, minimum = 0xff0000ff.toInt())
    fun Annotations(color: Int) {
        editorView?.highlight(JavaKeywordPatterns.annotationPattern, color)
    }

    @Setting(path = "Editor.Java.Highlighting", type = SettingType.COLOR, minimum = 0xff008000.toInt())
    fun Quotes(color: Int) {
        editorView?.highlight(CFamilyPatterns.doubleQuotes(), color, true)
        editorView?.highlight(CFamilyPatterns.singleQuotes(), color, true)
    }

    @Setting(path = "Editor.Java.Highlighting", type = SettingType.COLOR, minimum = 0xff888888.toInt())
    fun Comments(color: Int) {
        // Line comments end at the line break. Block comments are passed multiLine = true because
        // they can span several lines.
        editorView?.highlight(CFamilyPatterns.lineComments(), color)
        editorView?.highlight(CFamilyPatterns.blockComments(), color, multiLine = true)
    }

    @Setting(path = "Editor.Java", minimum = 4)
    fun Indentation(indentation: Int) {
        setIndentation(indentation)
    }

    @PossibleValues(stringValues = ["Tabs", "Spaces"])
    @Setting(path = "Editor.Java", defaultValue = "Spaces")
    fun IndentationType(type: String) {
        setIndentationType(type)
    }

    companion object {

        private const val serialVersionUID = 1L
    }
}
