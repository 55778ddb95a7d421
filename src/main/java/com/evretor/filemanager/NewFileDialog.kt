/*
 * Shows one dialog that, depending on its mode, creates a file or folder inside a set directory,
 * renames an existing path, or only collects a name. Callers set the path, and optionally the mode
 * and listeners, before the positive button is pressed. The click handler checks the typed name,
 * lets the name listener veto it, then runs the file operation for the current mode. The init
 * block starts in file mode and inflates the layout that holds the name field.
 */
package com.evretor.filemanager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.setTitle
import com.evretor.editor.java.R
import java.io.File
import java.io.IOException

class NewFileDialog(appContext: AppContext) : Dialog(appContext) {

    private var mode = 0
    /**
     * For the create modes this is the parent directory; for rename mode it is the file being
     * renamed. It must be set before the positive button is pressed.
     */
    private var path: String? = null
    private val fileName: EditText
    private var onNameChosedListener: OnNameChosedListener? = null
    private var onFileOperationFinishedListener: FileManager.OnFileOperationFinishedListener? = null

    val name: String
        get() = fileName.getText().toString()

    /**
     * Returning false from onNameChosen stops the dialog from doing anything more with the name.
     */
    interface OnNameChosedListener {
        fun onNameChosen(name: String): Boolean
    }

    fun setPath(path: String) {
        this.path = path
    }

    fun setOnNameChosedListener(listener: OnNameChosedListener) {
        onNameChosedListener = listener
    }

    fun setOnFileOperationFinishedListener(listener: FileManager.OnFileOperationFinishedListener) {
        onFileOperationFinishedListener = listener
    }

    fun getOnFileOperationFinishedListener(): FileManager.OnFileOperationFinishedListener? = onFileOperationFinishedListener

    fun getMode(): Int = mode

    fun getPath(): String? = path

    /**
     * Runs after the property initializers, so the mode starts as file mode with its title;
     * fileName is assigned only here, so name must not be read before this block finishes.
     */
    init {
        setMode(FILE_MODE)
        setPositiveButtonText("Create")
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.newfiledialog, null)
        setContent(view)
        fileName = getContent()!!.findViewById<View>(R.id.file_name) as EditText
    }

    /**
     * A value other than the four mode constants is stored but leaves the title unchanged.
     */
    fun setMode(mode: Int) {
        this.mode = mode
        if (mode == FILE_MODE) {
            setTitle("New file")
        } else if (mode == FOLDER_MODE) {
            setTitle("New folder")
        } else if (mode == RENAME_MODE) {
            setTitle("Rename to")
        } else if (mode == NEW_NAME_MODE) {
            setTitle("Enter a new name")
        }
    }

    override fun onPositiveButtonClicked() {
        // A missing path is treated as a caller error and throws instead of showing a toast.
        if (path == null) throw IllegalStateException("You have to set the path on the NewFileDialog.")
        val name = name
        if (name.isEmpty()) {
            Toast.makeText(getContext(), "You have to set a name first.", Toast.LENGTH_LONG).show()
            return
        }
        // In new-name mode this listener is the only consumer of the name, since that branch
        // returns without touching files or closing the dialog.
        if (onNameChosedListener != null) {
            val continues = onNameChosedListener!!.onNameChosen(name)
            if (!continues) return
        }
        if (mode == RENAME_MODE) {
            val file = File(path!!)
            val newFile = File(file.parent, name)
            // An existing target ends the click with no message and the dialog still open.
            if (newFile.exists()) return
            if (!file.renameTo(newFile)) {
                Toast.makeText(getContext(), "Can't rename the file.", Toast.LENGTH_LONG).show()
                return
            }
            close()
            return
        } else if (mode == NEW_NAME_MODE) {
            return
        }
        // Reached only in file or folder mode, or with an unknown mode, which leaves created
        // false.
        val processedFile = File(path, name)
        var created = false
        // createNewFile and mkdir return false when the name already exists, and an IOException
        // also leaves created false, so every failure reaches the toast below.
        try {
            if (mode == FILE_MODE) {
                created = processedFile.createNewFile()
            } else if (mode == FOLDER_MODE) {
                created = processedFile.mkdir()
            }
        } catch (e: IOException) {
        }
        if (!created) {
            val txt: String
            // Checking existence after the failure separates a taken name from other causes such
            // as a missing parent directory.
            txt = if (processedFile.isFile || processedFile.isDirectory) {
                ("Can't create the " + (if (mode == FILE_MODE) "file." else "folder.")
                        + "\nThe name is already taken.")
            } else {
                "Can't create the " + if (mode == FILE_MODE) "file." else "folder."
            }
            Toast.makeText(getContext(), txt, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(getContext(), (if (mode == FILE_MODE) "File" else "Folder") + " created", Toast.LENGTH_LONG).show()
        // The finished listener fires only after a successful create, never after a rename.
        if (onFileOperationFinishedListener != null) onFileOperationFinishedListener!!.onFileOperationFinished()
        close()
    }

    companion object {
        private const val serialVersionUID = 0L
        /**
         * onPositiveButtonClicked and setMode compare the stored mode against these values.
         */
        val FILE_MODE: Int = 0
        var FOLDER_MODE: Int = 1
        var RENAME_MODE: Int = 2
        var NEW_NAME_MODE: Int = 3
    }
}

// Property forms callers use; setting mode also sets the title
var NewFileDialog.mode: Int
    get() = getMode()
    set(mode) = setMode(mode)

/**
 * Assigning null throws, because the setter forwards it with a non-null assertion.
 */
var NewFileDialog.path: String?
    get() = getPath()
    set(path) = setPath(path!!)

/**
 * As with path, assigning null throws instead of clearing the listener.
 */
var NewFileDialog.onFileOperationFinishedListener: FileManager.OnFileOperationFinishedListener?
    get() = getOnFileOperationFinishedListener()
    set(listener) = setOnFileOperationFinishedListener(listener!!)
