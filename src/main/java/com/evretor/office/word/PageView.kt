/*
 * Inflates a page layout with header, content and footer text views, puts the page's text into the
 * content view, then gives all three views the window's formatter so they share one formatter
 * instance.
 */
package com.evretor.office.word

import android.annotation.SuppressLint
import android.text.Editable
import android.widget.FrameLayout
import com.evretor.editor.java.R
import com.evretor.office.OfficeTextView
import com.evretor.office.OfficeWindow
import com.evretor.office.TextFormatter

@SuppressLint("ViewConstructor")
class PageView(
    val window: OfficeWindow,
    page: Editable
) : FrameLayout(window.context) {

    /**
     * Read once from the window at construction, so a later reassignment of window.formatter does
     * not reach these views.
     */
    val spanner: TextFormatter = window.formatter
    private val headerView: OfficeTextView
    private val contentView: OfficeTextView
    private val footerView: OfficeTextView

    init {
        inflate(context, R.layout.pageview, this)
        headerView = findViewById(R.id.page_header)
        contentView = findViewById(R.id.page_content)
        footerView = findViewById(R.id.page_footer)
        // The page's text, before the formatter, which would restyle it as typed text
        contentView.setText(page)

        headerView.formatter = spanner
        contentView.formatter = spanner
        footerView.formatter = spanner
    }


}
