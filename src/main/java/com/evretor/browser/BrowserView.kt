/*
 * Puts a WebView inside a pull-to-refresh layout and passes its page, title, console, window and
 * link events to optional listeners set through the on…Listener properties. Two inner clients,
 * WebChromeHandler and WebPageClient, receive the WebView callbacks and read the current listener
 * at each event, so a listener set later takes effect for later events. evaluateScript wraps each
 * script so that its result or error comes back through the JavaScript interface registered as
 * browserView. The answer is matched to the caller's callback by a numeric id. Console messages
 * are kept with timestamps and replayed to any console listener set later.
 */
package com.evretor.browser

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evretor.app.core.AppContext
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import unnamed.DimensionUtils

class BrowserView(context: Context) : SwipeRefreshLayout(context), SwipeRefreshLayout.OnRefreshListener {

    private var titleListener: OnTitleReceivedListener? = null

    private var pageLoadingListener: OnPageLoadingListener? = null

    private var pageLoadedListener: OnPageLoadedListener? = null

    private var shouldOverrideUrlListener: OnShouldOverrideUrlLoadingListener? = null

    private var createWindowListener: OnCreateWindowListener? = null

    private var consoleMessageListener: OnConsoleMessageListener? = null

    /**
     * Each console message is appended together with the time it arrived, and logs exposes this
     * same list.
     */
    private val consoleLogs = ArrayList<Pair<ConsoleMessage, Long>>()

    val webView: WebView

    init {
        // Pulling down calls onRefresh, which reloads the page, and onPageFinished later clears
        // the spinner.
        this.setOnRefreshListener(this)

        webView = WebView(context)
        // Makes this object's @JavascriptInterface methods visible to page scripts as
        // window.browserView. The wrapper built in evaluateScript calls them to return results.
        webView.addJavascriptInterface(this, "browserView")
        webView.webChromeClient = WebChromeHandler()
        webView.webViewClient = WebPageClient()

        webView.settings.apply {
            defaultTextEncodingName = "utf-8"
            javaScriptEnabled = true

            // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
            builtInZoomControls = true;
            displayZoomControls = false;

            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            allowUniversalAccessFromFileURLs = false

            loadWithOverviewMode = true
        }

        this.addView(webView)
    }

    var onTitleReceivedListener: OnTitleReceivedListener?
        set(value) {
            titleListener = value
        }
        get() = titleListener

    var onPageLoadingListener: OnPageLoadingListener?
        set(value) {
            pageLoadingListener = value
        }
        get() = pageLoadingListener

    var onPageLoadedListener: OnPageLoadedListener?
        set(value) {
            pageLoadedListener = value
        }
        get() = pageLoadedListener

    var onShouldOverrideUrlLoadingListener: OnShouldOverrideUrlLoadingListener?
        set(value) {
            shouldOverrideUrlListener = value
        }
        get() = shouldOverrideUrlListener

    var onCreateWindowListener: OnCreateWindowListener?
        set(value) {
            createWindowListener = value
        }
        get() = createWindowListener

    var onConsoleMessageListener: OnConsoleMessageListener?
        set(value) {
            consoleMessageListener = value
            // A newly set listener first receives every message logged so far, in arrival order.
            // With three stored messages, it gets three calls before any new one, and their return
            // values are ignored.
            value?.let {
                for (log in logs) {
                    value.onConsoleMessage(log.first, log.second)
                }
            }
        }
        get() = consoleMessageListener


    val url: String?
        get() = webView.url

    val logs: List<Pair<ConsoleMessage, Long>>
        get() = this.consoleLogs


    fun loadUrl(url: String) {
        // Passing false clears only the in-memory cache before each load and leaves disk cache
        // files in place.
        webView.clearCache(false)
        webView.loadUrl(url)
    }

    fun loadHtml(baseUrl: String, data: String, mimeType: String, encoding: String?, historyUrl: String) {
        webView.clearCache(false)
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    fun reloadPage() {
        webView.clearCache(false)
        webView.reload()
    }

    fun stopPageLoading() {
        webView.stopLoading()
    }

    private val callbackCounter = AtomicInteger()
    private val pendingCallbacks = HashMap<Int, (String, Boolean) -> Unit>()

    fun evaluateScript(script: String, callback: (String, Boolean) -> Unit) {
        // Ids start at 1 and rise by one per call, so each waiting callback has its own key until
        // the page answers.
        val id = callbackCounter.incrementAndGet()
        pendingCallbacks[id] = callback
        // The script goes into eval() as a quoted JavaScript string
        val quoted = JSONObject.quote(script)

        // JSONObject.quote turns a"b into "a\"b", so eval sees the original text.
        // evaluateJavascript exists from KITKAT onward, and older versions run the same wrapper as
        // a javascript: URL. In both cases the answer arrives through onReceiveValue or
        // onReceiveError, so EmptyValueCallback discards the direct result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("try {browserView.onReceiveValue(eval($quoted), $id)}catch(e) {browserView.onReceiveError(e.message, $id)}", EmptyValueCallback)
        } else {
            webView.loadUrl("javascript:try {browserView.onReceiveValue(eval($quoted), $id)}catch(e) {browserView.onReceiveError(e.message, $id)}")
        }
    }

    fun bindWebView(transport: WebView.WebViewTransport) {
        // A WebViewTransport is how a new-window request, such as the resultMsg given to
        // onCreateWindow, receives the WebView that should load the new page.
        transport.setWebView(webView)
    }

    fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    fun goBack() {
        webView.goBack()
    }

    fun canGoForward(): Boolean {
        return webView.canGoForward()
    }

    fun goForward() {
        webView.goForward()
    }

    fun saveState(outState: Bundle) {
        webView.saveState(outState)
    }

    fun restoreState(inState: Bundle) {
        webView.restoreState(inState)
    }

    @JavascriptInterface
    fun onReceiveValue(value: String?, callbackId: Int) {
        pendingCallbacks[callbackId]?.let {
            pendingCallbacks.remove(callbackId)
            AppContext.post {
                it(value ?: "null", false)
            }
        }
    }

    @JavascriptInterface
    fun onReceiveError(error: String, callbackId: Int) {
        pendingCallbacks[callbackId]?.let {
            pendingCallbacks.remove(callbackId)
            AppContext.post {
                it(error, true)
            }
        }
    }

    override fun onRefresh() {
        reloadPage()
    }

    private inner class WebChromeHandler : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            // Null titles are dropped, so listeners only ever receive a non-null title.
            title?.let {
                onTitleReceivedListener?.onTitleReceived(it)
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Every message is stored before the listener sees it, so listeners set later still
            // get it through the replay. Returning false when no listener is set keeps the
            // WebView's default console handling.
            val timestamp = DimensionUtils.nowMillis()
            consoleLogs.add(Pair(consoleMessage, timestamp))
            return onConsoleMessageListener?.onConsoleMessage(consoleMessage, timestamp) ?: false
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // With no listener the result is false, so the WebView creates no new window.
            return onCreateWindowListener?.onCreateWindow(this@BrowserView, isDialog, isUserGesture, resultMsg) ?: false
        }
    }

    private inner class WebPageClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            url?.let {
                onPageLoadingListener?.onPageLoading(it)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Stops the pull-to-refresh spinner for any finished load, not only for refreshes.
            this@BrowserView.isRefreshing = false
            url?.let {
                onPageLoadedListener?.onPageLoaded(it)
            }
        }


        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning false lets the WebView load the URL itself. A listener that returns true
            // takes over the navigation, and the WebView stays on its current page.
            url?.let {
                return onShouldOverrideUrlLoadingListener?.onShouldOverrideUrlLoading(it) ?: false;
            }
            return false;
        }
    }

    private object EmptyValueCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            /* Do Nothing */
        }
    }

    interface OnTitleReceivedListener {
        fun onTitleReceived(title: String)
    }

    interface OnPageLoadingListener {
        fun onPageLoading(url: String)
    }

    interface OnPageLoadedListener {
        fun onPageLoaded(url: String)
    }

    interface OnShouldOverrideUrlLoadingListener {
        fun onShouldOverrideUrlLoading(url: String): Boolean;
    }

    interface OnCreateWindowListener {
        fun onCreateWindow(view: BrowserView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean
    }

    interface OnConsoleMessageListener {
        fun onConsoleMessage(consoleMessage: ConsoleMessage, timestamp: Long): Boolean
    }

}
