/*
 * Builds the Word window: init sets the title, shows a DocumentView over a freshly created
 * document and prepares an OfficeTextView tied to the window's formatter. The Insert action hands
 * that text view to an InsertBar and toggles the bar on each call.
 */
package com.evretor.office.word

import com.evretor.app.ui.UIAction
import com.evretor.office.InsertBar
import com.evretor.office.OfficeTextView
import com.evretor.office.OfficeWindow
import unnamed.DocumentStore

class WordWindow : OfficeWindow() {
    /**
     * Transient, so these views stay out of serialization; the lateinit ones are set in init,
     * which must run before zoom or Insert touches them.
     */
    @Transient
    private lateinit var officeTextView: OfficeTextView
    @Transient
    private lateinit var documentView: DocumentView
    @Transient
    private var insertBar: InsertBar? = null

    override fun init() {
        super.init()

        title = "Word"

        documentView = DocumentView(this, DocumentStore.create())
        officeTextView = OfficeTextView(context).apply {
            formatter = this@WordWindow.formatter
        }
        setContent(documentView)
    }

    @UIAction(icon = 2131165271, style = 1, toggleable = true)
    fun Insert(value: Boolean): Boolean {
        if (value) {
            actionBar.updateActions()
        }

        // Built on the first call and reused, so later calls toggle the same bar.
        if (insertBar == null) {
            insertBar = InsertBar(context, officeContext, officeTextView)
        }
        toggleWindowBar(insertBar!!)
        return true
    }

    override fun zoomIn() = documentView.zoomIn()

    override fun zoomOut() = documentView.zoomOut()

    companion object {
        private const val serialVersionUID = 0L
    }
}
