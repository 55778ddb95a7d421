/*
 * Backs a list view with notes loaded once, at construction, from the notes directory under
 * AppContext.etcPath, ordered newest first by file modification time. Files added later do not
 * appear until a new adapter is built. getView builds or recycles a NoteView for each row and
 * reads the row's selected state from the owning NoteList, so selection changes show only when
 * getView runs again.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.evretor.app.core.AppContext
import com.evretor.notes.Note
import com.evretor.notes.NoteList
import com.evretor.notes.NoteView
import java.io.File

class NoteListAdapter : BaseAdapter {
	
	private var appContext:AppContext
	private var noteList:NoteList
	private var notes:List<Note>

	constructor(noteList:NoteList) : super() {
		this.noteList = noteList
		appContext = noteList.getAppContext()
		
		// listFiles returns null when the directory is missing or unreadable, and that case gives
		// an empty list.
		var files = File(AppContext.etcPath, "notes").listFiles()

		if (files != null) {
			// oldest first, then reversed so the newest note comes first
			notes = files.sortedWith(FileTimeComparator()).reversed().map { Note(it) }
		} else {
			notes = emptyList()
		}

	}

	override fun getItem(i:Int):Any {
		return getNote(i)
	}

	override fun getItemId(i:Int):Long {
		// The id is the position, so an id follows the row's place and not the note itself.
		return i.toLong()
	}

	override fun getView(i:Int, convertView:View?, group:ViewGroup?):View? {
		var note = notes.get(i)
		var view:NoteView

		if (convertView == null) {
			view = NoteView(getContext(), note)
		} else {
			// A recycled view must be a NoteView, which holds here because this adapter creates
			// only that type.
			view = convertView as NoteView
			view.setNote(note)
		}

		view.setSelected(noteList.isNoteSelected(note))

		return view
	}

	override fun getCount():Int {
		return notes.size
	}

	fun getNotes():List<Note> {
		return notes
	}
	
	fun getNote(i:Int):Note {
		return notes.get(i)
	}

	fun getContext():Context {
		return appContext.getContext()
	}
	
	private class FileTimeComparator : Comparator<File> {
		override fun compare(o:File, o1:File):Int {
			// compareValues puts older files first, for example times 100 and 200 compare as
			// negative.
			return compareValues(o.lastModified(), o1.lastModified())
		}
	}

}
