/*
 * A dialog for renaming one file or directory and switching its execute, write and read
 * permissions, which also shows the file's size and last-modified time. Call setFile, or
 * open(file), before the dialog is used, since the button handlers read the file with !!. setFile
 * fills the views and starts a SizeLoader thread that later writes the size into sizeView. On
 * Save, onPositiveButtonClicked asks for confirmation if a non-directory's extension changes, then
 * applyChanges renames, updates only the permissions whose checkboxes differ, notifies the
 * listener and closes the dialog.
 */
package com.evretor.filemanager

import android.text.Selection
import android.text.Spannable
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.setTitle
import com.evretor.editor.java.R
import java.io.File
import java.text.DateFormat
import java.util.Date
import unnamed.ToastUtils

class EditFileDialog(appContext: AppContext) : Dialog(appContext) {
    /**
     * Keeps track of the file being edited.
     */
    private var file: File? = null

    /**
     * The field holding the file's name.
     */
    private val nameView: EditText

    /**
     * The view displaying file's size.
     */
    internal val sizeView: TextView
    private val lastModifiedView: TextView
    /**
     * setFile sets these from the file's current permissions, and applyChanges compares them with
     * the file again to decide which permissions to change.
     */
    private val isExecutable: CheckBox
    private val isWritable: CheckBox
    private val isReadable: CheckBox

    /**
     * The listener notified once the changes are applied.
     */
    private var listener: FileManager.OnFileOperationFinishedListener? = null

    /**
     * Select the file to edit.
     *
     * @param file The file to modify.
     */
    fun setFile(file: File) {
        this.file = file
        val name: String = file.name
        setTitle(name)
        nameView.setText(file.name)
        lastModifiedView.setText(
            DateFormat.getDateTimeInstance().format(Date(file.lastModified()))
        )
        // The size is loaded on a separate thread, so sizeView is only updated when SizeLoader
        // finishes.
        Thread(SizeLoader(this, file)).start()
        // Preselects the base name so that typing replaces it but keeps the extension.
        // "notes.tar.gz" selects 0..5, "notes"; "Makefile" has no dot, so its whole length of 8 is
        // selected; a directory always selects its whole name; ".bashrc" gives an empty selection
        // at 0.
        val indexDefault: Int =
            if (!file.isDirectory) file.name.indexOf('.') else file.name.length
        val index: Int = if (indexDefault != -1) indexDefault else file.name.length
        Selection.setSelection(nameView.text as Spannable, 0, index)
        isExecutable.setChecked(file.canExecute())
        isWritable.setChecked(file.canWrite())
        isReadable.setChecked(file.canRead())
    }

    /**
     * Set the listener for the event when the call finishes applying the changes made.
     *
     * @param listener The listener for successful changes.
     */
    fun setOnFileOperationFinishedListener(
        listener: FileManager.OnFileOperationFinishedListener
    ) {
        this.listener = listener
    }

    fun getOnFileOperationFinishedListener(): FileManager.OnFileOperationFinishedListener? = listener

    /**
     * Set the file to edit then open the dialog.
     *
     * @param file The file to edit.
     */
    fun open(file: File) {
        setFile(file)
        open()
    }

    override fun open() {
        // Asks for the soft keyboard to be visible so the preselected name can be edited at once.
        alertDialog.getWindow()!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        super.open()
    }

    /**
     * Make the changes.
     */
    override fun onPositiveButtonClicked() {
        val name: String = nameView.getText().toString()
        val nameExtension: String? = FileManager.getExtensionFromName(name)
        val prevExtension: String? = FileManager.getExtension(file!!)
        // Directories never get the extension warning; for files, an extension that is added,
        // removed or changed means applyChanges runs only through the confirmation listener.
        if (!file!!.isDirectory && nameExtension != prevExtension) {
            val dialog: ConfirmationDialog = ConfirmationDialog(getAppContext())
            dialog.setMessage(
                "Are you sure you want to change the file extension.\n" +
                    "The file could become unusable if you change the file extension."
            )
            dialog.setOnConfirmedListener {
                applyChanges()
            }
            dialog.open()
        } else {
            applyChanges()
        }
    }

    /**
     * Apply the file changes made.
     */
    private fun applyChanges() {
        var file: File
        val name: String = nameView.getText().toString()
        // An empty name leaves the dialog open and changes nothing.
        if (name.isEmpty()) {
            Toast.makeText(context, "Name can't be empty", Toast.LENGTH_LONG).show()
            return
        }
        // The comparison is case-sensitive, so a case-only rename such as "a.txt" to "A.txt" also
        // takes this branch.
        if (name != this.file!!.getName()) {
            val parent: String? = this.file!!.getParent()
            file = File(parent, name)
            if (file.exists()) {
                // An existing target counts as a conflict unless it differs from the old name only
                // by case and exactly one sibling matches the old name ignoring case. In that case
                // the match is the file itself, so the case change goes ahead. If "a.txt" and
                // "A.txt" both exist, the count is 2 and the rename is refused.
                val nameConflict: Boolean = !this.file!!.getName().equals(name, true) ||
                        this.file!!.parentFile.listFiles().iterator().asSequence().count {
                            this.file!!.getName().equals(
                                it.name,
                                true
                            )
                        } != 1
                if (nameConflict) {
                    Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
                    return
                }
            }
            // If the rename fails, the method returns before any permission change, listener call
            // or close.
            if (!this.file!!.renameTo(file)) {
                Toast.makeText(context, "Error couldn't rename", Toast.LENGTH_LONG).show()
                return
            }
        } else {
            file = this.file!!
        }
        // The checks use the renamed File. Passing false as ownerOnly asks for each permission to
        // apply to all users. A failed permission change only shows a toast; the rest still run,
        // and the listener is notified.
        val changedExecutable: Boolean = isExecutable.isChecked() != file.canExecute()
        val changedWritable: Boolean = isWritable.isChecked() != file.canWrite()
        val changedReadable: Boolean = isReadable.isChecked() != file.canRead()
        if (changedExecutable) {
            if (!file.setExecutable(isExecutable.isChecked(), false)) {
                Toast.makeText(
                    context,
                    "Couldn't set execute permission",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        if (changedWritable) {
            if (!file.setWritable(isWritable.isChecked(), false)) {
                Toast.makeText(
                    context,
                    "Couldn't set write permission",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        if (changedReadable) {
            if (!file.setReadable(isReadable.isChecked(), false)) {
                Toast.makeText(
                    context,
                    "Couldn't set read permission",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        if (listener != null) {
            listener!!.onFileOperationFinished()
        }
        close()
    }

    /**
     * A class calculating the file's size asynchronously.
     */
    private class SizeLoader(
        /**
         * The dialog to which this thread is attached to.
         */
        private val dialog: EditFileDialog,
        /**
         * The file that's being examined in the thread.
         */
        private val file: File
    ) : Runnable {
        /**
         * Runs on the thread started by setFile and leaves the sizeView update to AppContext.post
         * instead of setting it from this thread.
         */
        override fun run() {
            // Load the actual size.
            val size: Long = FileManager.getSize(file)
            AppContext.post {
                dialog.sizeView.setText(ToastUtils.formatSize(size))
            }
        }
    }

    companion object {
        /**
         * UID used to serialize object.
         */
        private val serialVersionUID = 0L
    }

    /**
     * Initialize the dialog.
     */
    init {
        // The layout must be set before the findViewById calls, which assign the val view fields
        // that setFile and applyChanges use.
        setContent(R.layout.editfiledialog)
        setPositiveButtonText("Save")
        nameView = findViewById(R.id.file_name)
        sizeView = findViewById(R.id.file_size)
        lastModifiedView = findViewById(R.id.file_modification_time)
        isExecutable = findViewById(R.id.file_executable)
        isWritable = findViewById(R.id.file_writable)
        isReadable = findViewById(R.id.file_readable)
    }
}

// Property form callers use
var EditFileDialog.onFileOperationFinishedListener: FileManager.OnFileOperationFinishedListener?
    get() = getOnFileOperationFinishedListener()
    set(listener) = setOnFileOperationFinishedListener(listener!!)
