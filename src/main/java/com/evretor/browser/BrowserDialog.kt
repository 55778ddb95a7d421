/*
 * Shows a BrowserView inside an app Dialog with an action bar. A URL or file is loaded first, and
 * then the dialog is opened. The dialog listens to the view itself, so page titles replace its
 * heading and the progress bar runs from page start to page finish.
 */
package com.evretor.browser

import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.UIAction
import java.io.File

class BrowserDialog(appContext: AppContext) : Dialog(appContext), BrowserView.OnTitleReceivedListener, BrowserView.OnPageLoadingListener, BrowserView.OnPageLoadedListener {

    @Transient
    val browserView: BrowserView

    init {
        enableActionBar()
        title = "Browser"

        browserView = BrowserView(context)
        browserView.onTitleReceivedListener = this
        browserView.onPageLoadingListener = this
        browserView.onPageLoadedListener = this

        setContent(browserView)
    }

    fun setUrl(url: String) {
        browserView.loadUrl(url)
    }

    fun setFile(path: String) {
        setUrl("file://$path")
    }

    fun setFile(file: File) {
        val path = file.absolutePath
        setFile(path)
    }

    fun open(url: String) {
        setUrl(url)
        open()
    }

    fun open(file: File) {
        setFile(file)
        open()
    }


    @UIAction
    fun Back(): Boolean {
        browserView.goBack()
        return true
    }

    override fun onTitleReceived(title: String) {
        // The parameter named title hides the property, so super.title is needed to reach the
        // dialog's own title.
        super.title = title
    }

    override fun onPageLoading(url: String) {
        enableProgressBar(true)
    }

    override fun onPageLoaded(url: String) {
        enableProgressBar(false)
    }

    companion object {
        private const val serialVersionUID = 0L
    }

}
