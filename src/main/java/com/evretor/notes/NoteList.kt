package com.evretor.notes

import android.annotation.SuppressLint
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.evretor.app.core.AppContext
import unnamed.NoteListAdapter

/**
 * The list of notes shown by NotesWindow. A click opens the note in a NoteEditorWindow; a long
 * click enters selection mode, where clicks select and unselect notes.
 */
@SuppressLint("ViewConstructor")
class NoteList(private val window: NotesWindow) : ListView(window.context),
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    val selectedNotes = ArrayList<Note>()

    init {
        onItemClickListener = this
        onItemLongClickListener = this
        resetAdapter()
    }

    fun getAppContext(): AppContext = window.appContext

    fun resetAdapter() {
        adapter = NoteListAdapter(this)
    }

    fun isNoteSelected(note: Note): Boolean = selectedNotes.contains(note)

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val note = (adapter as NoteListAdapter).getNote(position)
        if (window.inSelectionMode) {
            if (!selectedNotes.remove(note)) selectedNotes.add(note)
            view.isSelected = isNoteSelected(note)
            if (selectedNotes.isEmpty()) window.inSelectionMode = false
            return
        }
        val editor = window.windowManager.windows.find { it is NoteEditorWindow && it.note == note }
        if (editor != null) {
            editor.open()
            return
        }
        val editorWindow = NoteEditorWindow(note)
        editorWindow.init(getAppContext())
        editorWindow.open()
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val note = (adapter as NoteListAdapter).getNote(position)
        if (!window.inSelectionMode) window.inSelectionMode = true
        if (!isNoteSelected(note)) selectedNotes.add(note)
        view.isSelected = true
        return true
    }
}
