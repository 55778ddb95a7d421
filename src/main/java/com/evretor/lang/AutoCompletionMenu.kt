/*
 * Shows completion rows in a popup anchored under the editor line that holds the trigger offset,
 * sized to the editor width and to the measured height of the rows. The engine feeds it filtered
 * lists through setCompletions, calls showAt with the trigger offset and forwards key presses
 * while it is visible. Row clicks go from the list view straight to the selection listener.
 * lastLine keeps the offset from the previous showAt, so moving to another line or changing size
 * closes the popup before it is shown again.
 */
package com.evretor.lang

import android.content.Context
import android.text.Editable
import android.text.Layout
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.PopupWindow
import com.evretor.app.core.AppContext
import com.evretor.editor.EditorView
import unnamed.DimensionUtils
import unnamed.EditorConstants
import com.evretor.app.core.AppActivity

private val AppActivity.mainView get() = content

private fun EditorView.getLineView(line: Int) = highlightLine(line)

class AutoCompletionMenu(val engine: AutoCompletionEngine) : PopupWindow(engine.context) {

    private val appContext: AppContext
    private val editor: EditorView
    private val listView: AutoCompletionListView

    private val text: Editable
        get() = editor.text

    private val layout: Layout?
        get() = editor.layout

    val completions: List<Completion>
        get() = engine.completions

    val context: Context
        get() = appContext.context

    private var anchorView: View? = null
    // Set by every touch and by showAt, and cleared when arrow or page keys move the selection.
    var isUserTouched: Boolean = false
    private var lastLine: Int = 0

    init {
        this.appContext = engine.appContext
        this.editor = engine.editorView
        this.listView = AutoCompletionListView(appContext, this)

        setContentView(listView)
        setOutsideTouchable(true)
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        isUserTouched = true
        // Returning false lets the popup handle the touch as usual; the interceptor only records
        // it.
        setTouchInterceptor { v, event ->
            isUserTouched = true
            false
        }

        lastLine = -1
    }

    fun setOnAutoCompletionSelectedListener(listener: OnAutoCompletionSelectedListener?) {
        listView.setOnAutoCompletionSelectedListener(listener)
    }

    // Measures one row view per completion class with an UNSPECIFIED spec and reuses that height.
    // For example, ten rows of 40px with dp_5 at 10px add up to 500px, then the result is capped
    // at the smaller of the main view height divided by 2.5 and 200dp.
    private fun measureHeight(completions: List<Completion>): Int {
        val dp_5 = DimensionUtils.dpToPx(context, 5)
        var height = 0f
        val sizes = HashMap<Class<*>, Int>()
        for (comp in completions) {
            val clazz = comp.javaClass
            val integerHeight = sizes[clazz]
            if (integerHeight != null) {
                height += (integerHeight + dp_5).toFloat()
            } else {
                val view = comp.asView(appContext)
                val measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0)
                view.measure(measureSpec, measureSpec)

                val rowHeight = view.getMeasuredHeight()
                sizes[clazz] = rowHeight
                height += (rowHeight + dp_5).toFloat()
            }
        }

        height = Math.min(height, Math.min(appContext.activity.mainView.height / 2.5f, DimensionUtils.dpToPx(context, 200f).toFloat()))
        return height.toInt()
    }

    fun showAt(position: Int) {
        isUserTouched = true

        if (listView.getCompletions().isEmpty()) {
            dismiss()
            return
        }

        val curLine = lineForOffset(position)
        // Despite its name, lastLine holds the offset passed to the previous call, and it is
        // turned into a line here.
        val lastLine = lineForOffset(lastLine)

        this.lastLine = position
        // A popup still open on another line is closed so it can be anchored again under the new
        // line.
        if (isShowing && this.lastLine != -1 && curLine != lastLine) {
            super.dismiss()
        }

        if (position == -1) {
            dismiss()
            return
        }

        val widthBefore = width
        val heightBefore = height

        setWidth(editor.width)
        setHeight(measureHeight(completions))

        // A size change closes the popup, so the drop-down shown below picks up the new size.
        if (widthBefore != width || heightBefore != height) {
            super.dismiss()
        }

        anchorView = editor.getLineView(curLine)
        // Posting runs showAsDropDown after the anchor view's pending work, and any failure there
        // is only logged.
        anchorView!!.post(Runnable {
            try {
                Log.i(TAG, "Showing menu on line " + curLine)
                showAsDropDown(anchorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    // Clearing the list makes a later showAt dismiss at once until new completions are set.
    override fun dismiss() {
        super.dismiss()
        listView.setCompletions(emptyList())
    }

    fun setCompletions(comps: List<Completion>) {
        listView.setCompletions(comps)
    }

    // Only key-down events are handled. Ctrl with the arrow or page keys is left to the editor,
    // Enter clicks the selected row, and Ctrl+Q shows info for the selected row.
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        val key = event.keyCode
        val ctrl = event.isCtrlPressed

        val result: Boolean
        when (key) {
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_UP -> {
                if (ctrl) {
                    return false
                }

                isUserTouched = false
                listView.dispatchKeyEvent(event)
                result = true
            }

            KeyEvent.KEYCODE_ENTER -> {
                val view = listView.selectedView ?: return false
                view.performClick()
                result = true
            }

            KeyEvent.KEYCODE_Q -> {
                if (!ctrl) {
                    return false
                }
                val completionView = listView.selectedView as? AutoCompletionView ?: return false
                val completion = completionView.getCompletion()
                engine.showInfo(completion)
                result = true
            }

            else -> return false
        }

        return result
    }

    // Maps a text offset to a layout line, returning -1 for -1. When the offset sits on a newline
    // character the next line is returned, so the popup anchors below the line break.
    private fun lineForOffset(offset: Int): Int {
        if (offset == -1) {
            return -1
        }

        if (offset == EditorConstants.nothing()) {
            return 0
        }

        val layout = layout
        var line = layout!!.getLineForOffset(offset)
        val textLength = text.length
        if (textLength > offset) {
            val charAt = text.get(offset)
            if (charAt == '\n') {
                line++
            }
        }
        return line
    }

    // A popup with zero width or height counts as hidden even when the window is attached.
    override fun isShowing(): Boolean {
        return super.isShowing() && width > 0 && super.getHeight() > 0
    }


    interface OnAutoCompletionSelectedListener {
        fun onAutoCompletionSelected(completion: Completion)
    }

    companion object {

        private val TAG = AutoCompletionMenu::class.java.simpleName
    }

}
