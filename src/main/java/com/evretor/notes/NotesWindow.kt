/*
 * A window that lists notes and watches the notes directory, refreshing the list when a file is
 * created, deleted, modified or closed after writing. A refresh called off the main thread posts
 * itself back through AppContext, so the adapter is only reset on the main thread. Selection mode
 * sets the action bar mode and clears the selection when it is turned off. Delete closes any
 * editor window open on each selected note before deleting that note, then leaves selection mode.
 */
package com.evretor.notes

import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import com.evretor.filemanager.FileObserver
import java.io.File
import unnamed.DimensionUtils
import unnamed.NoteXml

class NotesWindow : Window() {

    companion object {
        private const val serialVersionUID = 0L
    }

    /**
     * The list is not serialized and is rebuilt in init.
     */
    @Transient
    private lateinit var noteList: NoteList
    /**
     * Turning selection mode off empties the selected notes first, then the action bar switches to
     * mode 2 when on or 1 when off.
     */
    var inSelectionMode = false
            set(value) {
                field = value
                if (!value) {
                    selectedNotes.clear()
                }
                actionBar.setMode(if (value) 2 else 1)
            }
    val selectedNotes
        get() = noteList.selectedNotes

    override fun init() {
        title = "Notes"
        noteList = NoteList(this)
        setContent(noteList)
        // Watching starts only after noteList exists, because every observer callback ends in
        // refresh, which reads noteList.
        NoteDirObserver().startWatching()
    }

    fun refresh() {
        // Observer callbacks can arrive on another thread, so the call re-posts itself to run on
        // the main thread.
        if (!DimensionUtils.isOnMainThread()) {
            AppContext.post { refresh() }
            return
        }
        noteList.resetAdapter()
    }

    /**
     * Every observed event triggers a full adapter reset, whichever file changed.
     */
    private inner class NoteDirObserver : FileObserver(NoteXml.getNotesDir()) {
        override fun onCreated(file: File) {
            refresh()
        }

        override fun onDeleted(file: File) {
            refresh()
        }

        override fun onModified(file: File) {
            refresh()
        }

        override fun onClosedWrite(file: File) {
            refresh()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @UIAction(icon = R.drawable.openview_new_file_grey500_24dp)
    fun NewNote(): Boolean {
        NewNoteDialog(appContext).open()
        return true
    }

    @UIAction(icon = R.drawable.ic_delete_white_24dp, style = 6, index = 2)
    fun Delete(): Boolean {
        val cd = ConfirmationDialog(appContext)
        cd.setMessage("Are you sure you want to delete the selected node(s)")
        // This runs only after the user confirms. For each selected note, an editor window open on
        // it is closed before the note is deleted. Leaving selection mode afterwards clears the
        // selection.
        cd.setOnConfirmedListener {
            for (note in selectedNotes) {
                windowManager.windows.find { it is NoteEditorWindow && it.note == note }?.close()
                note.delete()
            }
            inSelectionMode = false
        }
        cd.open()
        return true
    }

    @UIAction(icon = R.drawable.ic_content_copy_white_24dp, style = 3, index = 2)
    fun Copy(): Boolean {
        return true
    }

    @UIAction(icon = R.drawable.ic_edit_white_24dp, style = 2, index = 2)
    fun Edit(): Boolean {
        return true
    }
}
