/*
 * Rewrites the import block of the Java source in an editor. It reads the existing imports and
 * drops the ones whose simple name no longer appears in the source. It then looks up, through the
 * project's index, the class names a subclass reports, and writes back a sorted, grouped block.
 * scheduleOptimizeImports runs optimizeImports on a background worker and blocks the calling
 * thread until the worker interrupts it: when the new text is ready, on failure, or before asking
 * the user to choose. When several classes match one name, pickImport shows a single-choice dialog
 * on the main thread and parks the worker until the click (or cancel) handler notifies it.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import com.evretor.app.core.AppContext
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.ide.Project
import com.evretor.ide.android.AndroidProject
import com.evretor.ide.java.JavaProject
import com.evretor.lang.java.index.DatabaseIndex
import com.evretor.lang.java.index.JavaContext
import java.util.concurrent.Future
import java.util.regex.Pattern

private fun <T> AppContext.Companion.runInBackground(runnable: () -> T): Future<T> = submit(runnable)

private fun AppContext.Companion.runOnMainThread(runnable: () -> Unit) = post(runnable)

abstract class ImportOptimizer(window: JavaEditorWindow) {
    private val appContext: AppContext = window.appContext
    private val javaContext: JavaContext
    val text: Editable
    /**
     * The last background run, kept so that a new request can wait for it to finish.
     */
    private var pendingTask: Future<Unit>? = null

    init {
        this.text = window.text
        this.javaContext = JavaContext()
        val project: Project? = window.project
        // Only Java and Android projects carry an index; for any other project type the context
        // gets a null index.
        javaContext.setIndex(when (project) {
            is JavaProject -> project.index
            is AndroidProject -> project.index
            else -> null
        })
    }

    val context: Context
        get() = appContext.context

    fun scheduleOptimizeImports() {
        // A run still in progress is awaited first, so two runs never compute and edit the same
        // text at once.
        if (pendingTask != null && !pendingTask!!.isDone)
            ToastUtils.awaitQuietly(pendingTask!!)
        pendingTask = AppContext.runInBackground {
            try {
                optimizeImports()
            } catch (e: Exception) {
                e.printStackTrace()
                // Interrupting the main thread releases the wait below, so a failure does not
                // leave the caller blocked.
                DimensionUtils.getMainThread().interrupt()
            }
        }
        try {
            // The object is fresh, so nothing can notify it. The caller resumes only through the
            // InterruptedException raised when the worker interrupts it.
            DimensionUtils.waitOn(Any())
        } catch (ignored: InterruptedException) {
        }

    }

    private fun optimizeImports() {
        val imports = parseImportLists()

        val normalImports = imports.first
        val staticImports = imports.second

        removeUnusedImports(normalImports, text)
        removeUnusedImports(staticImports, text)

        val unknownClasses = collectClassNames()
        // What stays in unknownClasses are names that are not imported, not in java.lang, not in
        // the current package and not nested in the current class.
        removeResolvedClasses(unknownClasses, normalImports)

        val classesToImport = ArrayList<String>()
        // Only simple names are looked up here; dotted names returned by collectClassNames are
        // skipped.
        for (className in unknownClasses.filter { !it.contains('.') }) {
            val largeImportSet = ArrayList<String>()
            largeImportSet.addAll(javaContext.findClasses(className))
            when (largeImportSet.size) {
                0 -> // Not found
                    System.err.println("Couldn't find " + className)
                1 ->                     //Found single import for the class. Saving
                    classesToImport.add(largeImportSet[0])
                else ->                     // Found multiple imports for the class.
                    pickImport(largeImportSet)?.let { classesToImport.add(it) }
            }
        }
        normalImports.addAll(classesToImport)
        // Sorting places imports of the same top-level package next to each other, which the
        // blank-line grouping in buildImportText relies on.
        normalImports.sort()
        staticImports.sort()

        val region = findImportRegion()
        val importStart = region.first
        val importEnd = region.second
        var importText = buildImportText(normalImports, staticImports)
        // Example: a single import a.B gives "import a.B;" from buildImportText, which becomes
        // "\nimport a.B;\n\n". With no imports at all, the region is replaced by a single newline.
        importText = if (importText.isNotEmpty()) "\n" + importText + "\n\n" else "\n"
        // A region that does not start at offset zero follows other text such as the package line,
        // so one more newline leaves a blank line before the imports.
        if (importStart != 0) importText = "\n$importText"
        // Releases the caller of scheduleOptimizeImports, which is blocked on the main thread, so
        // the edit posted below can run there.
        DimensionUtils.getMainThread().interrupt()
        // Comparing first avoids an edit and a toast when the block already has the wanted form.
        if (text.subSequence(importStart, importEnd).toString() != importText) {
            AppContext.runOnMainThread { text.replace(importStart, importEnd, importText) }
            showImportedToast(classesToImport)
        }
    }

    protected abstract fun collectClassNames(): MutableSet<String>

    private fun parseImportLists(): Pair<MutableList<String>, MutableList<String>> {
        val imports = ArrayList<String>(5)
        val staticImports = ArrayList<String>(0)
        // Comments are stripped and literals masked so that import-like text inside them is not
        // picked up.
        val src = SourceTextUtils.maskLiteralsCopy(SourceTextUtils.stripComments(text.toString()))
        // Group 1 marks a static import, and group 2 is the name matched lazily up to optional
        // spaces and the semicolon. For example, "import static java.lang.Math.max ;" yields
        // "java.lang.Math.max".
        val matcher = Pattern.compile("import +(static +)?(.+?) *;").matcher(src)
        while (matcher.find()) {
            val className = matcher.group(2)
            // Duplicates are skipped, and first-seen order is kept.
            if (matcher.group(1) == null) {
                //This is not static import
                if (!imports.contains(className)) {
                    imports.add(className)
                }
            } else {
                if (!staticImports.contains(className)) {
                    staticImports.add(className)
                }
            }
        }
        return Pair(imports, staticImports)
    }

    private fun pickImport(imp: List<String>): String? {
        // Set by the click handler on the main thread, and read here only after that handler has
        // notified this optimizer; it stays null when the user dismisses the dialog.
        var pickedImport: String? = null
        // Frees the main thread from the wait in scheduleOptimizeImports so that it can build and
        // show the dialog.
        DimensionUtils.getMainThread().interrupt()
        AppContext.runOnMainThread {
            AlertDialog.Builder(context)
                    .setTitle("import")
                    .setSingleChoiceItems(imp.toTypedArray(), -1) { dialog, i ->
                        pickedImport = imp[i]
                        dialog.dismiss()
                        // Wakes the worker parked on this optimizer below.
                        DimensionUtils.notifyOn(this@ImportOptimizer)
                        try {
                            // Blocks the main thread again on a fresh object until the worker
                            // interrupts it, either before the next dialog or once the new import
                            // text is ready.
                            DimensionUtils.waitOn(Any())
                        } catch (ignored: InterruptedException) {
                        }
                    }
                    // Dismissed without a choice: the worker goes on without this class.
                    .setOnCancelListener {
                        DimensionUtils.notifyOn(this@ImportOptimizer)
                        try {
                            DimensionUtils.waitOn(Any())
                        } catch (ignored: InterruptedException) {
                        }
                    }
                    .create()
                    .show()
        }
        // Parks the worker until the click or cancel handler notifies this object.
        DimensionUtils.waitOn(this)
        return pickedImport
    }

    private fun removeUnusedImports(imports: MutableList<String>, editable: CharSequence) {
        val src = SourceTextUtils.stripComments(editable.toString())
        // Iterates over a copy so that entries can be removed from the list while looping.
        for (impt in ArrayList(imports)) {
            // Takes the part after the last dot: "java.util.List" gives "List", and a static
            // "java.lang.Math.max" gives "max".
            val className = impt.substring(impt.lastIndexOf('.') + 1)
            // The name must stand as a whole word that is not preceded by a dot. So the line
            // "import java.util.List;" is not a use of List, but "List<String> xs" is. Star
            // imports are always kept.
            if (className == "*" || Pattern.compile("(?<!\\.)\\b" + Pattern.quote(className) + "\\b").matcher(src).find()) {
                continue
            }
            imports.remove(impt)
        }
    }

    /**
     * The following classes don't need to be imported:
     *
     *  * Classes from java.lang
     *  * Classes from current package
     *  * Inner classes of the current class
     *
     *  Classes that were already imported before can also be removed.
     */
    protected fun removeResolvedClasses(classes: MutableSet<String>, imports: List<String>) {
        classes.removeAll { className ->
            for (impt in imports) {
                if (impt.contains("*")) {
                    // Handle star imports
                    val fullName = impt.replace("*", className)
                    if (javaContext.containsClass(fullName)) {
                        return@removeAll true
                    } else {
                        continue
                    }
                } else if (impt.endsWith(".$className")) {
                    // Class has already been imported
                    return@removeAll true
                }
            }
            if (DatabaseIndex.coreIndex.containsNode("java.lang.$className")) {
                // Classes from java.lang don't need to be explicitly imported
                return@removeAll true
            }
            // The package and class names are read from the current editor text on each check.
            if (javaContext.containsClass(SourceTextUtils.getPackageName(text) + "." + className)) {
                // Classes from current package don't need to be explicitly imported
                return@removeAll true
            }
            if (javaContext.containsClass(SourceTextUtils.getPackageName(text) + '.' + SourceTextUtils.getClassName(text) + '.' + className)) {
                // Inner classes of current class don't need to be explicitly imported
                return@removeAll true
            }
            false
        }
    }

    private fun buildImportText(imports: List<String>, staticImports: List<String>): String {
        val sb = StringBuilder()

        // With more than three imports, a blank line separates runs that differ in their first
        // package segment. For example, android.app.A, android.os.B, java.io.C and java.util.D
        // become two groups.
        if (imports.size > 3) {
            var origin: String? = null
            for (i in imports) {
                // origin starts as null, so the first import sets origin without adding a blank
                // line.
                if (!i.startsWith(origin + ".")) {
                    if (origin != null) sb.append('\n')
                    origin = i.substring(0, i.indexOf('.'))
                }
                sb.append("import " + i + ";\n")
            }
        } else {
            for (i in imports) {
                sb.append("import " + i + ";\n")
            }
        }

        if (staticImports.size > 3) {
            var origin: String? = null
            for (i in staticImports) {
                if (!i.startsWith(origin + ".")) {
                    // Unlike normal imports, a blank line comes before every static group,
                    // including the first, which separates the statics from the normal imports.
                    sb.append('\n')
                    origin = i.substring(0, i.indexOf('.'))
                }
                sb.append("import static " + i + ";\n")
            }
        } else {
            for (i in staticImports) {
                sb.append("import static " + i + ";\n")
            }
        }

        // Drops the final newline; optimizeImports adds its own newlines around the block.
        if (sb.isNotEmpty()) SourceTextUtils.removeLastChar(sb)
        return sb.toString()
    }

    private fun findImportRegion(): Pair<Int, Int> {
        // First choice: the whole run of import statements, including ones disabled with //,
        // together with the whitespace before them, all captured by group 1.
        var matcher = Pattern.compile("(\\s*((//)?import .+?;\\s*)+)").matcher(text)
        if (!matcher.find()) {
            // With no imports, the region is the whitespace right after the package declaration,
            // so the new block is inserted there.
            matcher = Pattern.compile("package .+?;(\\s*)").matcher(text)
            if (!matcher.find()) {
                // Otherwise, the region is the leading whitespace of the text.
                matcher = Pattern.compile("(^\\s*)").matcher(text)
                if (!matcher.find()) {
                    throw IllegalArgumentException("Import region couldn't be determined")
                }
            }
        }
        return Pair(matcher.start(1), matcher.end(1))
    }

    private fun showImportedToast(classesToImport: List<String>) {
        // Runs on the main thread. The message names the class when exactly one was imported and
        // gives the count otherwise.
        AppContext.runOnMainThread {
            for (c in classesToImport.take(1)) {
                if (classesToImport.size == 1) {
                    ToastUtils.showToast(context, "Imported " + classesToImport.last())
                } else {
                    ToastUtils.showToast(context, "Imported " + classesToImport.size + " classes")
                }
            }
        }
    }
}
