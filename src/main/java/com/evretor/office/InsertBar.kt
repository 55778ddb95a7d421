/*
 * A bar with two buttons that insert an image or a chart into the text view's content through the
 * office context's inserter. A long press on either button shows a toast naming it instead.
 */
package com.evretor.office

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.widget.FrameLayout
import android.widget.ImageButton
import com.evretor.editor.java.R
import unnamed.OfficeContext
import unnamed.ToastUtils

@SuppressLint("ViewConstructor")
class InsertBar(context: Context, private val officeContext: OfficeContext, val textView: OfficeTextView) : FrameLayout(context) {
    private val insertImageButton: ImageButton
    private val insertChartButton: ImageButton

    /**
     * This is read on every click, so it uses whatever inserter the office context holds at that
     * moment.
     */
    private val inserter
        get() = officeContext.inserter

    init {
        FrameLayout.inflate(context, R.layout.insertbar, this)
        insertImageButton = findViewById(R.id.insert_image_button)
        // The view's text is cast to Spannable and passed to the inserter, so the insertion acts
        // on the live editable content.
        insertImageButton.setOnClickListener { inserter.insertImage(textView.text as Spannable) }
        insertImageButton.setOnLongClickListener { ToastUtils.showToast(context, "Image"); true }
        insertChartButton = findViewById(R.id.insert_chart_button)
        insertChartButton.setOnClickListener { inserter.insertChart(textView.text as Spannable) }
        insertChartButton.setOnLongClickListener { ToastUtils.showToast(context, "Chart"); true }
    }
}
