package com.evretor.notes

import java.io.File
import java.io.Serializable

/**
 * One note: an XML file in the notes directory (NoteXml.getNotesDir()), titled by its file name.
 * Notes are equal when they name the same file.
 */
data class Note(val file: File) : Serializable {

    val title: String
        get() = file.nameWithoutExtension

    fun delete(): Boolean = file.delete()
}
