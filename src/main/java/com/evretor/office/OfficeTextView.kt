/*
 * An EditText tied to a TextFormatter, which serves as its only input filter and as a text
 * watcher. On each selection change the formatter is told to refresh its style state from the
 * selected range.
 */
package com.evretor.office

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.EditText

class OfficeTextView : EditText {
    var formatter: TextFormatter ?= null
            set(value) {
                field = value
                filters = arrayOf(value)
                addTextChangedListener(formatter)
            }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Until a formatter is assigned, the safe call skips this.
        formatter?.refreshStyleFromText(selStart, selEnd, text)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawText("HEllo", 0.0F, 0.0F, Paint())
    }
}
