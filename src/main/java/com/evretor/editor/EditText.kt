/*
 * Extends the platform edit text for the editor. After normal drawing, it shades the line that
 * holds the caret, but only when the selection is collapsed to a single caret. Scroll changes move
 * the attached EditorView's line numbers to the same vertical offset and rerun its highlighter.
 * Selection changes are passed to the EditorView once setEditorView has run. Drags carrying a Tab
 * are refused, and autofill is switched off.
 */
package com.evretor.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.support.v7.widget.AppCompatEditText
import android.text.Selection
import android.util.AttributeSet
import android.view.DragEvent
import com.evretor.app.ui.Tab

class EditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {
    private val paint: Paint = Paint()
    private lateinit var editorView: EditorView

    init {
        paint.color = 0x18000000
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO)
    }

    /**
     * Must be called before the first scroll, because onScrollChanged reads editorView without
     * checking whether it is set.
     */
    fun setEditorView(editorView: EditorView) {
        this.editorView = editorView
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        layout ?: return

        // Highlight the current line only when there is a caret and no selection
        val text = text
        val cursor = Selection.getSelectionStart(text)
        if (cursor == -1) {
            return
        }
        if (cursor != Selection.getSelectionEnd(text)) {
            return
        }

        // Example: paddingTop 8, line top 40 and line bottom 60 give a band from y 48 to 68,
        // spanning from paddingLeft to the layout width.
        val line = layout.getLineForOffset(cursor)
        val vertical = paddingTop
        val top = layout.getLineTop(line)
        val bottom = layout.getLineBottom(line)
        val left = paddingLeft.toFloat()
        val right = layout.width.toFloat()

        canvas.drawRect(left, vertical + top.toFloat(), right, vertical + bottom.toFloat(), paint)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        editorView.lineNumbers.scrollTo(0, t)
        editorView.highlighter.highlight()
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Selection can change before setEditorView has run, so the lateinit field is checked
        // first.
        if (this::editorView.isInitialized) {
            editorView.select(selStart, selEnd)
        }
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        if (event.localState is Tab) {
            return false
        }
        return super.onDragEvent(event)
    }

    override fun getAutofillType(): Int {
        return AUTOFILL_TYPE_NONE
    }
}
