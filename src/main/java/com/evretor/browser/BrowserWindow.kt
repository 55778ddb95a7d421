/*
 * Hosts a BrowserView in an app window: pages arrive as URLs, files or HTML text, and the last
 * real page address is kept in url. An optional paired editor takes over once it is modified: it
 * then supplies the uri, a "*" title prefix and the reload content, and it blocks navigation. The
 * WebView's title, loading, console and new-window callbacks come back through the listener
 * methods here. init must run before any load call, because browserView and the console listener
 * list are only created there. Serialization stores the WebView state in a Bundle and serializes
 * the paired editor alongside it.
 */
package com.evretor.browser

import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.Toast
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.ui.getTitle
import com.evretor.app.ui.setTitle
import com.evretor.app.util.Build
import com.evretor.app.util.Savable
import com.evretor.editor.EditorWindow
import com.evretor.editor.java.R
import com.evretor.editor.markup.MarkupEditorWindow
import java.io.File
import java.io.IOException
import unnamed.EditorManager
import unnamed.FileUtils
import unnamed.ToastUtils

open class BrowserWindow : Window(), Savable, BrowserView.OnConsoleMessageListener, BrowserView.OnCreateWindowListener, BrowserView.OnPageLoadedListener,
    BrowserView.OnPageLoadingListener, BrowserView.OnShouldOverrideUrlLoadingListener, BrowserView.OnTitleReceivedListener {


    /**
     * Transient, so it is not serialized; init builds a fresh view each time, and any access
     * before init throws.
     */
    @Transient
    lateinit var browserView: BrowserView
        private set

    /**
     * Also rebuilt in init, so adding or removing a listener before init throws.
     */
    @Transient
    private lateinit var onConsoleMessageListeners: ArrayList<BrowserView.OnConsoleMessageListener>


    /**
     * When set and modified, navigation is refused and reload renders the editor's text instead of
     * refetching.
     */
    var editor: EditorWindow? = null

    var url: String? = null
        set(value) {
            if(value != null && !value.startsWith("data")) field = value
        }

    /**
     * A modified editor's uri takes precedence, so Edit and isRestorable follow the document being
     * edited rather than the last loaded page.
     */
    val uri: Uri?
        get() {
            editor?.apply {
                if(isModified) return uri
            }

            return url?.let { Uri.parse(it) }
        }

    fun getWebView(): WebView {
        return browserView.webView
    }

    /**
     * The getter ignores the backing field; a null uri gives false.
     */
    override var isRestorable: Boolean = true
        get() = uri?.let { ToastUtils.isUriReadable(it, context) } ?: false

    /**
     * With no editor there is nothing unsaved.
     */
    override fun isSaved(): Boolean {
        return editor == null || editor!!.isSaved()
    }

    override fun init() {
        // These actions stay hidden until onPageLoading and onPageLoaded decide their visibility.
        actionBar.hideAction("Stop")
        actionBar.hideAction("Go Back")
        actionBar.hideAction("Go Forward")

        if(getTitle().isEmpty()) setTitle("Browser")

        onConsoleMessageListeners = arrayListOf()

        browserView = BrowserView(getContext())
        browserView.onTitleReceivedListener = this
        browserView.onPageLoadingListener = this
        browserView.onPageLoadedListener = this
        browserView.onShouldOverrideUrlLoadingListener = this
        browserView.onConsoleMessageListener = this
        // New windows and popups of the page reach onCreateWindow
        browserView.onCreateWindowListener = this
        // Without multiple-window support the WebView opens new-window links in place instead of
        // calling onCreateWindow.
        browserView.webView.settings.setSupportMultipleWindows(true)
        setContent(browserView)

        val bundle = restoreBundle()
        // A saved Bundle wins over url; url is skipped when an editor exists because the block
        // below loads the editor's text anyway.
        if(bundle != null) browserView.restoreState(bundle)
        else if (editor == null) url?.let {
            loadUrl(it)
        }

        editor?.apply {
            restore(this@BrowserWindow.appContext)
            val text = getText().toString()
            val url = getUri().toString()
            // The editor's uri becomes the base URL, so relative links in the text resolve against
            // the edited file.
            loadText(text, url)
        }
    }

    public override fun onSerialize() {
        var bundle = Bundle()
        // The WebView state goes into the Bundle before the editor is serialized.
        browserView.saveState(bundle)
        saveBundle(bundle)

        editor?.let{editor ->
            if(editor.isInitialized()) {
                // The editor's link back to this window is cleared for its own serialization and
                // set again right after.
                if(editor is MarkupEditorWindow) editor.setBrowser(null)
                editor.onSerialize()
                if(editor is MarkupEditorWindow) editor.setBrowser(this)
            }
        }
    }

    override fun onDeserialize() {
        editor?.let{editor ->
            if(editor is MarkupEditorWindow) editor.setBrowser(null)
            editor.onDeserialize()
            if(editor is MarkupEditorWindow) editor.setBrowser(this)
        }
    }

    fun loadUri(uri: Uri){
        this.url = uri.toString()
        browserView.loadUrl(uri.toString())
    }

    fun loadUrl(url: String){
        this.url = url
        browserView.loadUrl(url)
    }

    fun loadFile(file: File?){
        // A null file throws here through the non-null assertion.
        loadUrl("file://" + file!!.absolutePath)
    }

    fun loadFile(file: File, baseUrl: String){
        try {
            // On a read failure the trace is printed and nothing is loaded.
            loadText(FileUtils.readText(file), baseUrl)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun loadText(htmlText: String){
        // The text is put into the data URL as given, and url is left unchanged.
        browserView.loadUrl("data:text/html;charset=UTF-8,$htmlText")
    }

    fun loadText(htmlText: String, baseUrl: String){
        // Recording baseUrl lets reload and Edit refer to this document afterwards.
        url = baseUrl
        browserView.loadHtml(baseUrl, htmlText, "text/html", null, baseUrl)
    }

    fun addOnConsoleMessageListener(listener: BrowserView.OnConsoleMessageListener, preventWebViewEcho: Boolean = false) {
        onConsoleMessageListeners.add(listener)
        if(!preventWebViewEcho) {
            // Unless preventWebViewEcho is true, buffered log entries are replayed first, so a
            // late listener still sees earlier output.
            for(log in browserView.logs) {
                listener.onConsoleMessage(log.first, log.second!!.toLong())
            }
        }
    }

    fun removeOnConsoleMessageListener(listener: BrowserView.OnConsoleMessageListener) {
        onConsoleMessageListeners.remove(listener)
    }

    fun open(url: String){
        loadUrl(url)
        open()
    }

    fun open(file: File) {
        loadFile(file)
        open()
    }

    /**
     * BrowserView Listeners
     */

    override fun onTitleReceived(title: String) {
        val editor = this.editor
        setTitle(if(editor != null && editor.isModified) "*$title" else title)
    }

    override fun onPageLoading(url: String) {
        // Each navigation updates url, apart from the data addresses the setter drops.
        this.url = url
        enableProgressBar(true)
        actionBar.showAction("Stop")
        actionBar.hideAction("Reload")
    }

    override fun onPageLoaded(url: String) {
        enableProgressBar(false)
        actionBar.hideAction("Stop")
        actionBar.showAction("Reload")
        // The back and forward buttons follow the WebView history after each load.
        if(browserView.canGoBack()) actionBar.showAction("Go Back")
        else actionBar.hideAction("Go Back")
        if(browserView.canGoForward()) actionBar.showAction("Go Forward")
        else actionBar.hideAction("Go Forward")
    }

    override fun onShouldOverrideUrlLoading(url: String): Boolean {

        // Returning true cancels the navigation; unsaved editor changes or a content uri block it,
        // and anything else loads normally.
        return when {
            editor != null && editor!!.isModified -> {
                ToastUtils.showToast(getContext(), "Save your changes first")
                true
            }
            uri?.scheme == "content" -> {
                ToastUtils.showToast(getContext(), "Open the file inside the app to open this url")
                true
            }
            else -> false
        }
    }

    override fun onCreateWindow(
        browserView: BrowserView,
        isDialog: Boolean,
        userGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Non-dialog requests get a full BrowserWindow, dialogs a BrowserDialog; either way the
        // new view is bound to the transport before sending.
        val transport = resultMsg.obj as WebView.WebViewTransport
        if (!isDialog) {
            // init must run before bindWebView because it creates the new window's browserView.
            val browserWindow = BrowserWindow().apply { init(this@BrowserWindow.appContext) }
            browserWindow.browserView.bindWebView(transport)
            browserWindow.open()
        } else {
            BrowserDialog(appContext).apply { browserView.bindWebView(transport); open() }
        }
        // The new WebView loads the page once the message reaches its target
        resultMsg.sendToTarget()
        return true
    }

    override fun onConsoleMessage(message: ConsoleMessage, line: Long): Boolean {
        for(listener in onConsoleMessageListeners) listener.onConsoleMessage(message, line)
        // Reports the message as handled even when no listener is registered.
        return true
    }

    /**
     * Window Actions
     */

    fun reload(){
        // Modified text is re-rendered with url as its base; a null url throws here.
        if(editor != null && editor!!.isModified) loadText(editor!!.getText().toString(), url!!)
        else browserView.reloadPage()
    }

    @UIAction(
        priority = 1,
        icon = R.drawable.go_back
    )
    fun GoBack(): Boolean{
        // Refuses to leave unsaved editor text, returning false.
        if(editor != null && editor!!.isModified) {
            Toast.makeText(getContext(), "Save your changes first", Toast.LENGTH_LONG).show()
            return false
        }
        browserView.goBack()
        return true
    }

    @UIAction(
        priority = 2,
        icon = R.drawable.go_forward
    )
    fun GoForward(): Boolean{
        // Same guard as GoBack.
        if(editor != null && editor!!.isModified) {
            Toast.makeText(getContext(), "Save your changes first", Toast.LENGTH_LONG).show()
            return false
        }
        browserView.goForward()
        return true
    }

    @UIAction(
        label = "Reload",
        priority = 3,
        icon = R.drawable.reload
    )
    fun Reload(): Boolean{
        reload()
        return true
    }

    @Build(value = ["com.evretor.ide", "com.evretor.ide.web", "com.evretor.editor.html", "com.evretor.editor"])
    @UIAction(
        priority = 1,
        icon = R.drawable.edit
    )
    fun Edit(): Boolean{
        // Only file and content schemes can be edited unless an editor is already paired; a null
        // uri shows "Error no url" and returns false.
        uri?.let { uri ->
            if(uri.scheme == "file" || uri.scheme == "content" || editor != null) {
                if (editor == null) {
                    val editorManager = appContext.getService(EditorManager::class.java)
                    // An open editor window with the same uri is reused first, then the manager's
                    // editor, and a plain EditorWindow is the last fallback.
                    editor = appContext.findWindows(EditorWindow::class.java).firstOrNull { it.uri == uri } ?: editorManager.createEditorWindow(uri)
                    if(editor == null) editor = EditorWindow(uri)
                    editor!!.init(appContext)
                    if(editor is MarkupEditorWindow) (editor as MarkupEditorWindow).setBrowser(this)
                }
                // The browser window gives its place to the editor, which keeps this browser as
                // its preview when it is a MarkupEditorWindow.
                windowManager.replaceWindow(this, editor!!)
                return true
            } else {
                ToastUtils.showToast(getContext(), "Unsupported scheme " + uri.scheme)
            }
        }?: ToastUtils.showToast(getContext(), "Error no url")
        return false
    }

    @UIAction(
        priority = 3,
        icon = R.drawable.stop
    )
    fun Stop(): Boolean {
        // Halts the load; onPageLoaded then decides which action buttons are shown.
        browserView.stopPageLoading()
        return true
    }

    companion object {
        /**
         * Fixes the serialized form's version so saved windows can be read back.
         */
        private const val serialVersionUID: Long = 8
    }
}
