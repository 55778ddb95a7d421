/*
 * A checkable list row that shows a note's title and swaps its background between a selected and a
 * normal drawable as its checked state changes. Assigning the note property and calling setNote
 * both go through one setter, which stores the note and updates the title text.
 */
package com.evretor.notes

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.TextView
import com.evretor.editor.java.R

@SuppressLint("ViewConstructor")
class NoteView(context: Context, note: Note) : FrameLayout(context), Checkable {
    private var currentNote: Note? = null
    private var checked = false
    private val titleView: TextView

    /**
     * The JvmName annotations rename the generated accessors so the property setter does not clash
     * on the JVM with the explicit setNote(Note) method.
     */
    @get:JvmName("note_") @set:JvmName("note_")
    var note: Note
            get() = currentNote!!
            set(value) {
                currentNote = value
                titleView.text = value.title
            }

    fun setNote(note: Note) {
        this.note = note
    }

    /**
     * The layout is inflated and titleView found before the note is assigned, because the setter
     * writes into titleView.
     */
    init {
        FrameLayout.inflate(context, R.layout.noteview, this)
        titleView = findViewById(R.id.note_title)
        this.note = note
    }

    /**
     * setChecked and toggle both call this, so the stored flag and the background always change
     * together.
     */
    private fun setCheckedState(checked: Boolean) {
        this.checked = checked
        if (checked) {
            setBackgroundResource(R.drawable.selected)
        } else {
            setBackgroundResource(R.drawable.normal)
        }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(checked: Boolean) {
        setCheckedState(checked)
    }

    override fun toggle() {
        setCheckedState(!checked)
    }
}
