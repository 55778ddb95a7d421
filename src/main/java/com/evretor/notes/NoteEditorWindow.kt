package com.evretor.notes

import android.text.Editable
import android.view.Gravity
import android.widget.EditText
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import unnamed.NoteXml
import unnamed.RichTextFilter

/**
 * Edits one note: an EditText whose typed text is styled by a RichTextFilter. The note is read
 * with NoteXml when the window is built and written back when the window pauses or closes.
 */
class NoteEditorWindow(val note: Note) : Window() {

    @Transient
    private lateinit var filter: RichTextFilter
    @Transient
    private lateinit var editText: EditText

    override fun init() {
        title = note.title
        filter = RichTextFilter(this)
        editText = object : EditText(context) {
            override fun onSelectionChanged(selStart: Int, selEnd: Int) {
                super.onSelectionChanged(selStart, selEnd)
                if (this@NoteEditorWindow::editText.isInitialized) filter.refreshStyles(selStart, selEnd)
            }
        }
        editText.gravity = Gravity.TOP
        if (note.file.exists()) editText.setText(NoteXml.load(context, note.file))
        editText.filters = arrayOf(filter)
        editText.addTextChangedListener(filter)
        setContent(editText)
    }

    fun getText(): Editable = editText.text

    private fun save() {
        if (this::editText.isInitialized) NoteXml.save(getText(), note.file)
    }

    override fun onPause() {
        save()
    }

    override fun onClose() {
        save()
    }

    @UIAction(icon = R.drawable.ic_office_bold)
    fun Bold(): Boolean {
        filter.toggleBold()
        return true
    }

    @UIAction(icon = R.drawable.ic_office_italic)
    fun Italic(): Boolean {
        filter.toggleItalic()
        return true
    }

    @UIAction(icon = R.drawable.ic_office_underline)
    fun Underline(): Boolean {
        filter.toggleUnderline()
        return true
    }

    @UIAction(icon = R.drawable.ic_office_strikethrough)
    fun Strikethrough(): Boolean {
        filter.toggleStrikethrough()
        return true
    }

    // The style actions show the filter's state: it changes from the actions and from the caret.
    private fun showMode(label: String, enabled: Boolean) {
        actionBar.findAction(label)?.isSelected = enabled
    }

    fun onBoldModeChanged(enabled: Boolean) = showMode("Bold", enabled)

    fun onItalicModeChanged(enabled: Boolean) = showMode("Italic", enabled)

    fun onUnderlineModeChanged(enabled: Boolean) = showMode("Underline", enabled)

    fun onStrikethroughModeChanged(enabled: Boolean) = showMode("Strikethrough", enabled)

    // The editor has no size or colour controls; new text takes the filter's size and colours.
    fun onTextSizeChanged(size: Float) {}

    fun onTextColorChanged(color: Int) {}

    fun onBackgroundColorChanged(color: Int?) {}

    companion object {
        private const val serialVersionUID = 0L
    }
}
