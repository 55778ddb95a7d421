/*
 * Shows a document as a zoomable list: a ZoomLayout fills this frame and wraps a ListView whose
 * adapter is built from the document's page references, and the zoom methods just forward to that
 * layout.
 */
package com.evretor.office.word

import android.widget.FrameLayout
import android.widget.ListView
import com.otaliastudios.zoom.ZoomLayout
import com.evretor.office.OfficeWindow
import unnamed.DocumentAdapter
import unnamed.OfficeDocument

class DocumentView(window: OfficeWindow, document: OfficeDocument) : FrameLayout(window.context) {
    private val zoomLayout = ZoomLayout(context)

    init {
        addView(zoomLayout)
        val listView = ListView(context)
        zoomLayout.addView(listView)
        listView.adapter = DocumentAdapter(window, document.getPageRefs())
    }

    fun zoomIn() {
        zoomLayout.zoomIn()
    }

    fun zoomOut() {
        zoomLayout.zoomOut()
    }
}
