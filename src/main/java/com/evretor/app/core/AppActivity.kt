/*
 * Hosts the app's activity, which either installs bundled data or builds the window layout,
 * depending on stored version values. When the stored data version or API level is behind,
 * onCreate shows a progress dialog and submits work to AppContext; installData unpacks data.zip,
 * prepares binaries, packages, libraries and generated files, records the new versions and posts
 * recreate, so onCreate runs again on the normal path. The normal path inflates the layout,
 * restores windows, sets up the workspace on first run and dispatches the launch intent.
 * Permission results, activity results and lifecycle events are passed on to registered callbacks
 * and listener lists.
 */
package com.evretor.app.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.kobakei.ratethisapp.RateThisApp
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.WindowManager
import com.evretor.browser.BrowserDialog
import com.evretor.browser.BrowserWindow
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.R
import com.evretor.filemanager.FileManager
import com.evretor.filemanager.FileWindow
import com.evretor.jsconsole.JSConsoleWindow
import com.evretor.jsconsole.PyConsoleWindow
import com.evretor.notes.NotesWindow
import com.evretor.packagemanager.PackageManager
import com.evretor.terminal.TerminalWindow
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import unnamed.DimensionUtils
import unnamed.FileUtils
import unnamed.ListenerList
import unnamed.PermissionCallbackFactory
import unnamed.PermissionHelper
import unnamed.PreferenceStore
import unnamed.ZipExtractor

/**
 * Owns the content view, one AppContext and the callback registries; other components reach the
 * activity's lifecycle through the add*Listener methods.
 */
class AppActivity : Activity() {

    /**
     * Holds the version keys and first-run flag under the "application" store; the version keys
     * decide between installing and normal startup.
     */
    private lateinit var preferences: PreferenceStore
    /**
     * Set only at the end of the normal onCreate path and cleared in onDestroy; onNewIntent uses
     * it to decide whether an intent can be dispatched yet.
     */
    private var initialized = false
    /**
     * True between onResume and onPause and after onCreate; false after onPause and onDestroy.
     */
    private var active = false

    lateinit var appContext: AppContext

    /**
     * Replaced in onConfigurationChanged when the slot layout changes, so callers should read
     * content each time rather than keep the ViewGroup.
     */
    private lateinit var contentView: ViewGroup
    val content: ViewGroup
        get() = contentView
    /**
     * Every slot and window operation here goes through the AppContext, so it is usable only after
     * appContext is set in onCreate.
     */
    private val windowManager: WindowManager
        get() = appContext.windowManager

    /**
     * Assigned in startInstallation before work is submitted, so installData can dismiss it later.
     */
    internal lateinit var progressDialog: ProgressDialog

    /**
     * Listeners are only called for events that happen after they are added; nothing is replayed.
     */
    private val firstRunListeners = ListenerList<OnFirstRunListener>()
    private val pauseListeners = ListenerList<OnPauseListener>()
    private val resumeListeners = ListenerList<OnResumeListener>()
    private val destroyListeners = ListenerList<OnDestroyListener>()

    /**
     * Maps each callback to the permissions still awaiting a system answer; the lambda itself is
     * the key, so passing the same lambda again replaces its earlier entry.
     */
    private val permissionCallbacks = HashMap<(String, Int) -> Unit, Array<String>>()

    /**
     * One-shot listeners; each is removed when its result arrives.
     */
    private val activityResultListeners = HashSet<(Int, Intent?) -> Unit>()

    /**
     * The install branch and the normal branch both call super.onCreate, since the platform
     * requires it on every path, but only the normal branch sets a content view.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        active = true

        appContext = AppContext(this)

        preferences = PreferenceStore(this, "application")

        // Default 0 makes a fresh install always install; a raised dataVersion or an OS update to
        // a higher API level, e.g. stored 28 and SDK 29, also reinstalls.
        if (preferences.getInt("com.evretor.app.key.data_version", 0) < dataVersion
                || preferences.getInt("com.evretor.app.key.api_level", 0) < Build.VERSION.SDK_INT) {
            super.onCreate(savedInstanceState)
            startInstallation()
            return
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        contentView = inflater.inflate(R.layout.activity_app, null) as ViewGroup

        // Slots must exist before restoreWindows can place saved windows into them.
        windowManager.initSlots()
        windowManager.restoreWindows()

        // Balanced by appContext.release in onDestroy.
        appContext.retain()

        // The workspace is unpacked before the default windows open because those windows load
        // example files from it; the flag is written only after both succeed.
        if (preferences.getBoolean("com.evretor.app.key.first_run", true)) {
            unpackWorkspace()
            openDefaultWindows()
            preferences.putBoolean("com.evretor.app.key.first_run", false)
            preferences.putLong("com.evretor.app.key.first_launch_time", System.currentTimeMillis())
            preferences.commit()
        }

        intent?.also {
            appContext.intentManager.dispatch(it, true)
        }
        // Replacing the intent keeps a later recreate from dispatching the same launch intent a
        // second time.
        intent = Intent()

        setTheme(R.style.AppTheme)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set status bar color
            val primaryColor = resources.getColor(R.color.primaryColor)
            val hsv = FloatArray(3)
            Color.colorToHSV(primaryColor, hsv)
            // Scales HSV value to darken the status bar, e.g. a value of 1.0 becomes 0.8 with hue
            // and saturation unchanged.
            hsv[2] *= 0.8f // value component
            val statusBarColor = Color.HSVToColor(hsv)
            window.statusBarColor = statusBarColor
        }

        super.onCreate(savedInstanceState)
        setContentView(contentView)

        // Runs after setContentView, so initializers see the final view hierarchy.
        AppContext.runInitializers()

        RateThisApp.a(this)
        RateThisApp.b(this)

        // From here on onNewIntent dispatches straight away instead of storing the intent.
        initialized = true
    }

    /**
     * Recreates when there is no main slot; otherwise it swaps the layout only if the set of side
     * slots differs, leaving existing windows untouched when it does not.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (!windowManager.hasMainSlot()) {
            recreate()
            return
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val newContentView = inflater.inflate(R.layout.activity_app, null) as ViewGroup

        // The layout is inflated fresh so the resource variant for the new configuration decides
        // whether the left and bottom slots exist.
        val hasLeft = newContentView.findViewById<View>(R.id.left_slot) != null
        val hadLeft = windowManager.hasSlot("com.evretor.app.slot.left")

        val hasBottom = newContentView.findViewById<View>(R.id.bottom_slot) != null
        val hadBottom = windowManager.hasSlot("com.evretor.app.slot.bottom")

        // Example: rotating to a layout that adds a bottom slot while the left slot stays present
        // gives hasBottom true and hadBottom false, so the view is replaced.
        if ((hasLeft == hadLeft) and (hasBottom == hadBottom)) return

        contentView = newContentView
        setContentView(contentView)

        // Slots are rebuilt after setContentView so they bind to the new views.
        windowManager.rebuildSlots()
    }

    /**
     * Checks each permission; held ones get PERMISSION_GRANTED right away, and the rest are
     * requested together and stored against the callback for onRequestPermissionsResult.
     */
    fun requestPermissionsWithCallback(permissions: Array<String>, callback: (String, Int) -> Unit) {
        val permissionsToRequest = permissions.filter {
            PermissionHelper.checkPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        // Permissions held already are answered at once
        permissions.filter { it !in permissionsToRequest }.forEach { callback(it, android.content.pm.PackageManager.PERMISSION_GRANTED) }
        // If every permission is already held, nothing is stored or requested.
        if (permissionsToRequest.isNotEmpty()) {
            permissionCallbacks[callback] = permissionsToRequest
            ActivityCompat.requestPermissions(this, permissionsToRequest,
                    PermissionCallbackFactory.create(callback))
        }
    }

    /**
     * Matches callbacks by overlap between their stored permissions and the answered ones, not by
     * request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callbacks = permissionCallbacks.keys.filter {
            permissionCallbacks[it]!!.any { permissions.contains(it) }
        }

        // Results no stored callback asked for are dropped.
        if (callbacks.isEmpty()) return

        // Entries are removed before the callbacks run, so a callback that requests again
        // registers fresh.
        callbacks.forEach {
            permissionCallbacks.remove(it)
        }

        // permissions and grantResults are read as parallel arrays; every matched callback hears
        // every answered permission, including ones it did not ask for.
        for (i in permissions.indices) {
            val permission = permissions[i]
            val result = grantResults[i]

            for (callback in callbacks) {
                callback(permission, result)
            }
        }
    }

    /**
     * Searches only the app content view, so views outside it are not found.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T? {
        return contentView.findViewById(id)
    }

    /**
     * The request code is the listener's hash masked to 16 bits, e.g. a hash of 0x12345678 gives
     * 0x5678.
     */
    fun startActivityWithResult(intent: Intent, listener: (Int, Intent?) -> Unit) {
        activityResultListeners += listener
        // Request codes must fit in the lower 16 bits
        super.startActivityForResult(intent, listener.hashCode() and 0xffff)
    }

    /**
     * Looks up the listener by the same masked hash that startActivityWithResult used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.find {
            (it.hashCode() and 0xffff) == requestCode
        }?.let {
            // Removed before it is called, so each listener gets at most one result.
            activityResultListeners.remove(it)
            it(resultCode, data)
        }
    }

    fun addFirstRunListener(listener: OnFirstRunListener) {
        firstRunListeners += listener
    }

    fun addPauseListener(listener: OnPauseListener) {
        pauseListeners += listener
    }

    fun addResumeListener(listener: OnResumeListener) {
        resumeListeners += listener
    }

    fun addDestroyListener(listener: OnDestroyListener) {
        destroyListeners += listener
    }

    fun getContentView(): ViewGroup = contentView

    /**
     * The when subject is a fixed string; among the listed values it matches none, so the else
     * branch runs and opens only a main file window. Afterwards the window set is saved and
     * first-run listeners are notified.
     */
    private fun openDefaultWindows() {
        // The default windows depend on the application id
        when ("com.evretor.editor.java") {
            "com.evretor.ide", "com.evretor.ide.java" -> {
                val fileWindow = FileWindow()
                fileWindow.init(appContext)
                fileWindow.setMainWindow(true)

                fileWindow.open()

                val terminalWindow = TerminalWindow()
                terminalWindow.init(appContext)
                terminalWindow.open()

                appContext.findReceiver(Intent.ACTION_VIEW, File(AppContext.workspacePath, "examples/Main.java"))

                appContext.findReceiver(Intent.ACTION_VIEW,
                        File(AppContext.workspacePath, "examples/Demo/src/com/example/demo/DemoActivity.java"))

                // Relies on the preceding findReceiver calls having opened a JavaEditorWindow; the
                // !! throws if none is found.
                val editorWindow = appContext.findWindow(JavaEditorWindow::class.java)!!
                editorWindow.show()
            }

            "com.evretor.editor.html" -> {
                val fileWindow = FileWindow()
                fileWindow.init(appContext)
                fileWindow.setMainWindow(true)

                fileWindow.open()

                appContext.findReceiver(Intent.ACTION_VIEW, File(AppContext.workspacePath, "examples/example.html"))
            }

            "com.evretor.office" -> {

            }

            "com.evretor.ide.web" -> {
                val fileWindow = FileWindow()
                fileWindow.init(appContext)
                fileWindow.setMainWindow(true)

                fileWindow.open()

                val file = File(AppContext.workspacePath, "examples/example.html")

                val browserWindow = BrowserWindow()
                browserWindow.init(appContext)
                browserWindow.loadFile(file)
                browserWindow.open()

                val consoleWindow = JSConsoleWindow()
                consoleWindow.init(appContext)
                consoleWindow.open()

                browserWindow.show()
            }

            "com.evretor.editor.shellscript" -> {
                val fileWindow = FileWindow()
                fileWindow.init(appContext)
                fileWindow.setMainWindow(true)

                fileWindow.open()

                // The script is written and marked executable before it is handed to a receiver,
                // so the opened file already exists.
                val file = File(AppContext.scriptsPath, "example.sh")
                val scriptContent = "#!/system/bin/sh\n\necho Hello, World!\n"
                FileUtils.writeText(scriptContent, file)
                file.setExecutable(true)

                appContext.findReceiver(Intent.ACTION_VIEW, file)
            }

            "com.evretor.jsconsole" -> {
                val jsConsoleWindow = JSConsoleWindow()
                jsConsoleWindow.init(appContext)
                jsConsoleWindow.setMainWindow(true)
                jsConsoleWindow.open()
            }

            "com.evretor.pyconsole" -> {
                val pyConsoleWindow = PyConsoleWindow()
                pyConsoleWindow.init(appContext)
                pyConsoleWindow.setMainWindow(true)
                pyConsoleWindow.open()
            }

            "com.evretor.terminal" -> {
                val terminalWindow = TerminalWindow()
                terminalWindow.init(appContext)
                terminalWindow.setMainWindow(true)
                terminalWindow.open()
            }

            "com.evretor.notes" -> {
                val notesWindow = NotesWindow()
                notesWindow.init(appContext)
                notesWindow.setMainWindow(true)
                notesWindow.open()
            }

            else -> {
                val fileWindow = FileWindow()
                fileWindow.init(appContext)
                fileWindow.setMainWindow(true)

                fileWindow.open()
            }
        }

        // Saving after the windows open makes the next start restore them instead of opening
        // defaults again.
        windowManager.saveWindows()

        firstRunListeners.forEach {
            it.onFirstRun()
        }
    }

    /**
     * The dialog is not cancelable, so the user waits until installData dismisses it.
     */
    private fun startInstallation() {
        progressDialog = ProgressDialog.show(this,
                "Installing...",
                "Just a moment إن شاء الله",
                true,
                false)
        AppContext.submit(AppActivityUnpackClosure(this))
    }

    /**
     * Runs the install steps in order; the version keys are written only after every step
     * succeeds, so an exception leaves them as they were and the next start installs again.
     */
    internal fun installData() {
        // The finally block pads the whole install to at least 3 s, e.g. 1.2 s of work sleeps 1.8
        // s more, even when a step throws.
        val startTime = DimensionUtils.nowMillis()

        try {
            unpackDataZip()

            // Prepare files
            prepareFiles()

            // Link crypto library
            linkCryptoLibrary()

            // Generate third party page
            writeThirdPartyPage()

            // Save app icon as a image file
            saveAppIcon()

            progressDialog.dismiss()

            // Stored with apply, so they match the checks in onCreate on the recreated activity.
            preferences.putInt("com.evretor.app.key.data_version", dataVersion)
            preferences.putInt("com.evretor.app.key.api_level", Build.VERSION.SDK_INT)

            preferences.apply()

            // recreate is posted back through AppContext, not called directly from this method.
            AppContext.post {
                recreate()
            }
        } finally {
            if (DimensionUtils.nowMillis() - startTime < 3000L) {
                Thread.sleep(3000L - (DimensionUtils.nowMillis() - startTime))
            }
        }
    }

    /**
     * Extracts data.zip into the qamar directory under filesDir, then pads the extraction itself
     * to at least 3 s.
     */
    private fun unpackDataZip() {
        val startTime = System.nanoTime()

        val dataZip = assets.open("data.zip")
        try {
            val outputDir = File(filesDir, "qamar")
            ZipExtractor.unzip(dataZip, outputDir)
        } finally {
            try {
                dataZip.close()
            } catch (ignored: IOException) {
            }
        }

        val elapsed = System.nanoTime() - startTime

        // 3000000000 ns is 3 s; the remainder is divided by 1000000 to get milliseconds, e.g.
        // 1.2e9 ns elapsed sleeps 1800 ms.
        if (elapsed < 3000000000L) {
            try {
                Thread.sleep((3000000000L - elapsed) / 1000000)
            } catch (ignored: InterruptedException) {
            }
        }
    }

    /**
     * A missing workspace.zip is ignored, so first run goes on with whatever the workspace already
     * holds.
     */
    private fun unpackWorkspace() {
        val assets = assets

        var workspaceZip: InputStream? = null

        try {
            workspaceZip = assets.open("workspace.zip")
            val outputDir = File(AppContext.workspacePath)
            ZipExtractor.unzip(workspaceZip, outputDir)
        } catch (ignored: FileNotFoundException) {
        } finally {
            try {
                workspaceZip?.close()
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Files in bin are made executable for all users, not just the owner; the packages directory
     * is deleted after PackageManager installs from it.
     */
    private fun prepareFiles() {
        val dataDir = File(filesDir, "qamar")

        val nativeBinariesDir = File(dataDir, "bin")
        nativeBinariesDir.listFiles().forEach {
            it.setExecutable(true, false)
        }

        val packagesDir = File(dataDir, "packages")
        PackageManager.installRepository(packagesDir)
        FileManager.deleteRecursively(packagesDir)
    }

    /**
     * Does nothing when LD_LIBRARY_PATH is set. Otherwise it takes the 64-bit system library when
     * present and links it into libPath, copying it if ln exits non-zero.
     */
    private fun linkCryptoLibrary() {
        val env = System.getenv("LD_LIBRARY_PATH")
        if (env != null) return

        val source = if (File("/system/lib64/libjavacrypto.so").exists()) {
            "/system/lib64/libjavacrypto.so"
        } else {
            "/system/lib/libjavacrypto.so"
        }

        if (AppContext.exec("ln", "-s", source, AppContext.libPath + "/libjavacrypto.so").waitFor() != 0) {
            AppContext.exec("cp", source, AppContext.libPath + "/libjavacrypto.so").waitFor()
        }
    }

    /**
     * Builds one link per file in text/licenses, titled from the file name with underscores and
     * hyphens turned into spaces and cut at the first dot.
     */
    private fun writeThirdPartyPage() {
        val licensesDir = File(AppContext.workspacePath, "text/licenses")

        val links = StringBuilder()

        for (file in licensesDir.listFiles().sortedWith(FileNameComparator())) {
            val link = "licenses/" + file.name
            val licenseName = file.name
                    .replace('_', ' ')
                    .replace('-', ' ')
            // Only the first dot counts, e.g. "apache_license-2.0.txt" becomes "apache license
            // 2.0.txt" and the title "apache license 2".
            val dotIndex = licenseName.indexOf('.')
            val title = if (dotIndex != -1) {
                licenseName.substring(0, dotIndex)
            } else licenseName

            links.append("<a href=\"")
                    .append(link)
                    .append("\">")
                    .append("<h4>$title</h4>")
                    .append("</a>\n")
        }

        // trimIndent removes the shared indent; the inserted links carry no indent of their own.
        val text = """
            <!DOCTYPE html>
            <html>
            <head>
            <title>Third Party</title>
            </head>
            <body>
            <h3>This software may or may not contain the following third party software.<h3><br>
            $links
            </body>
            </html>
        """.trimIndent()

        val output = File(AppContext.workspacePath, "text/third_party.html")
        FileUtils.writeText(text, output)
    }

    /**
     * Renders the launcher icon to appicon.png in the workspace; the quality of 100 does not
     * matter for PNG, which is lossless.
     */
    private fun saveAppIcon() {
        val drawable = resources.getDrawable(R.mipmap.ic_launcher)
        val bitmap = FileUtils.toBitmap(drawable)
        val iconPath = File(AppContext.workspacePath, "appicon.png")
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(iconPath))
    }

    /**
     * A menu key release that was not canceled opens the window menu and consumes the event.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled) {
            windowManager.showMenuFromActionBar()
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Never finishes directly; the activity closes only when the dialog is confirmed, and the
     * message warns when any window has unsaved changes.
     */
    override fun onBackPressed() {
        var message = "Are you sure you want to close this app."

        if (windowManager.hasUnsavedWindows()) {
            message += "\nYou still have some unsaved windows."
        }

        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage(message)
        dialog.setOnConfirmedListener {
            this@AppActivity.finish()
        }
        dialog.open()
    }

    override fun onPause() {
        super.onPause()

        active = false

        pauseListeners.forEach {
            it.onPaused()
        }
    }

    override fun onResume() {
        super.onResume()

        active = true

        resumeListeners.forEach {
            it.onResumed()
        }
    }

    /**
     * Releases the context taken in onCreate, notifies listeners, then empties the tmp directory
     * by deleting it and creating it again.
     */
    override fun onDestroy() {
        super.onDestroy()
        active = false
        appContext.release()
        destroyListeners.forEach {
            it.onDestroy()
        }
        val tmpDir = File(AppContext.tmpPath)
        FileManager.deleteRecursively(tmpDir)
        tmpDir.mkdir()

        initialized = false
    }

    /**
     * The method name is the visible action title, so renaming it changes what UIAction exposes.
     */
    @UIAction(icon = -1)
    fun About(): Boolean {
        val dialog = BrowserDialog(appContext)
        dialog.title = "About"
        dialog.setFile(AppContext.workspacePath + "/text/about.html")
        dialog.open()
        return true
    }

    /**
     * Before initialization the intent is only stored; after the install-time recreate, onCreate
     * dispatches it through the same intentManager.
     */
    public override fun onNewIntent(intent: Intent) {
        if (!initialized) {
            setIntent(intent)
        } else {
            appContext.intentManager.dispatch(intent, true)
        }
    }

    interface OnFirstRunListener {

        fun onFirstRun()
    }

    interface OnPauseListener {

        fun onPaused()
    }

    interface OnResumeListener {

        fun onResumed()
    }

    interface OnDestroyListener {

        fun onDestroy()
    }

    companion object {
        /**
         * Raising this value makes every existing install run installData again on its next start.
         */
        private const val dataVersion = 67
    }
}
