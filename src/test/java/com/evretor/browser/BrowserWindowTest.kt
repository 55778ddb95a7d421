/*
 * Tests BrowserWindow and BrowserView against Robolectric's WebView shadow, which records loads
 * and lets the test call the window's WebViewClient and WebChromeClient callbacks by hand. The
 * cases are a Markdown file shown as HTML, the Stop, Reload and navigation actions following the
 * page state, new windows requested by the page, and console input sent through eval with its
 * result returned.
 */
package com.evretor.browser

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.app.ui.Action
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BrowserWindowTest {
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)

    /**
     * Reads the action bar's private hiddenActions set by reflection; an action counts as shown
     * when no hidden action has that label.
     */
    private fun shown(window: BrowserWindow, label: String): Boolean {
        val hidden = ReflectionHelpers.getField<Set<Action>>(window.actionBar, "hiddenActions")
        return hidden.none { it.label == label }
    }

    @Test
    fun aMarkdownFileOpensAsTheHtmlOfMdtohtml() {
        val file = File(AppContext.workspacePath, "readme.md").apply { writeText("# Title\n\nSome *text*\n") }
        AppTestSupport.viewFile(app, file)
        val browser = context.windowManager.windows.filterIsInstance<BrowserWindow>().single()
        assertEquals("readme.md", browser.title)
        val loaded = shadowOf(browser.getWebView()).lastLoadedUrl
        // The last loaded URL holds the generated HTML itself, so the heading and emphasis tags
        // are searched for in it.
        assertTrue(loaded, loaded.contains("<h1>Title</h1>") && loaded.contains("<em>text</em>"))
    }

    @Test
    fun theBrowserLoadsTakesThePageTitleAndOffersBackForwardReloadAndStop() {
        val page = File(AppContext.workspacePath, "page.html").apply { writeText("<title>Page</title>") }
        val browser = BrowserWindow().also { it.init(context); it.open(page) }
        val webView = browser.getWebView()
        val web = shadowOf(webView)
        assertEquals("file://" + page.absolutePath, web.lastLoadedUrl)
        // Before any page has started loading, Stop and both navigation actions are hidden.
        assertFalse(shown(browser, "Stop") || shown(browser, "Go Back") || shown(browser, "Go Forward"))

        // onPageStarted swaps Reload for Stop; setCanGoBack(true) before onPageFinished lets Go
        // Back appear once loading ends, while Go Forward stays hidden.
        web.webViewClient.onPageStarted(webView, web.lastLoadedUrl, null)
        assertTrue(shown(browser, "Stop") && !shown(browser, "Reload"))
        web.setCanGoBack(true)
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        web.webChromeClient.onReceivedTitle(webView, "Page")
        assertTrue(!shown(browser, "Stop") && shown(browser, "Reload") && shown(browser, "Go Back"))
        assertFalse(shown(browser, "Go Forward"))
        // The title now comes from onReceivedTitle and no longer from the file name.
        assertEquals("Page", browser.title)

        assertTrue(browser.GoBack())
        assertTrue(browser.Reload())
        // Each action reached the WebView exactly once, as counted by the shadow.
        assertEquals(1, web.goBackInvocations)
        assertEquals(1, web.reloadInvocations)

        browser.loadText("<p>x</p>", "file:///base/")
        // loadText goes through loadDataWithBaseURL, which the shadow records together with its
        // data.
        assertEquals("<p>x</p>", web.lastLoadDataWithBaseURL.data)
    }

    @Test
    fun aNewWindowOfThePageOpensInANewBrowserWindowOrDialog() {
        val browser = BrowserWindow().also { it.init(context); it.open() }
        val webView = browser.getWebView()
        var sent = 0
        // Counts the transport messages that are sent back for each new-window request.
        val handler = Handler(Looper.getMainLooper()) { sent++; true }
        val transport = webView.WebViewTransport()
        // A request that is not a dialog opens another BrowserWindow, whose WebView is put into
        // the transport.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message.obtain(handler, 0, transport)))
        AppTestSupport.idle()
        val opened = context.windowManager.windows.filterIsInstance<BrowserWindow>().last()
        assertNotSame(browser, opened)
        assertSame(opened.getWebView(), transport.webView)

        val popup = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, true, true, Message.obtain(handler, 0, popup)))
        AppTestSupport.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The dialog request shows a dialog instead, and both requests sent their message, so sent
        // is 2.
        assertEquals(2, sent)
    }

    @Test
    fun consoleInputReachesEvalQuotedAndItsResultComesBack() {
        val view = BrowserView(context.context)
        var result: String? = null
        view.evaluateScript("'it\\'s' + \"\\n\"") { value, _ -> result = value }
        val script = shadowOf(view.webView).lastEvaluatedJavascript
        // The input holds an escaped quote and a newline escape; it must reach eval as a single
        // double-quoted string, with its backslashes and double quotes escaped once more.
        assertTrue(script, script.contains("eval(\"'it\\\\'s' + \\\"\\\\n\\\"\")"))
        // The reply is handed to onReceiveValue with id 1, and after idle() the callback has
        // received it unchanged.
        view.onReceiveValue("it's\n", 1)
        AppTestSupport.idle()
        assertEquals("it's\n", result)
    }
}
