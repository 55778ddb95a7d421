package com.evretor.notes

import android.text.SpannableStringBuilder
import android.widget.EditText
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import java.io.File
import unnamed.NoteXml
import unnamed.ToastUtils

/**
 * Asks for a note title, writes the empty note to NoteXml.getNotesDir()/<title>.xml and opens it
 * in a NoteEditorWindow.
 */
class NewNoteDialog(appContext: AppContext) : Dialog(appContext) {

    private val titleView: EditText = EditText(context)

    init {
        title = "New Note"
        titleView.hint = "Title"
        titleView.setSingleLine()
        setContent(titleView)
        positiveButtonText = "Create"
    }

    override fun onPositiveButtonClicked() {
        val noteTitle = titleView.text.toString()
        if (noteTitle.isBlank()) {
            ToastUtils.showToast(context, "Title is empty")
            return
        }
        val file = File(NoteXml.getNotesDir(), "$noteTitle.xml")
        if (file.exists()) {
            ToastUtils.showToast(context, "A note with this title already exists")
            return
        }
        NoteXml.save(SpannableStringBuilder(), file)
        // The notes folder may have been made just now, before any observer could watch it
        appContext.findWindow(NotesWindow::class.java)?.refresh()
        val window = NoteEditorWindow(Note(file))
        window.init(appContext)
        window.open()
        close()
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
