/*
 * Provides the shared form for dialogs that create one template file: a name field, a path
 * prefilled from the FileManager's current folder, and a button that opens a FileDialog in select
 * mode whose pick replaces the path. On Save, onPositiveButtonClicked checks the inputs and gets
 * the target from the subclass through getTemplateFile. It calls createTemplate only when every
 * check passes, and closes the dialog just when that returns true.
 */
package com.evretor.templates

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import java.io.File
import unnamed.ToastUtils

abstract class TemplateDialog(appContext: AppContext):
    Dialog(appContext),View.OnClickListener,
    FileDialog.OnFileSelectedListener {

    private val nameView:EditText
    private val pathView: TextView
    /**
     * Both getters read the views on each access, so they reflect the latest edits.
     */
    val name get() = nameView.text.toString()
    val path get() = pathView.text.toString()

    final override fun onPositiveButtonClicked() {

        if(name.isEmpty()){
            ToastUtils.showToast(context,"Name is empty")
            return
        }

        if(path.isEmpty()){
            ToastUtils.showToast(context,"Path is empty")
            return
        }

        // Read once here, because the property calls getTemplateFile again on every access.
        val file = templateFile

        if(file.exists()){
            ToastUtils.showToast(context,"File already exists")
            return
        }

        // The extension comes from the file the subclass built; it is compared with the extension
        // left after one copy is stripped from the end of the file name.
        val extension = FileManager.getExtension(file)

        // Rejects names that already end with the template's extension
        if(
            extension==FileManager.getExtensionFromName(file.name.removeSuffix(".${extension}"))
        ){
            ToastUtils.showToast(context,"Don't enter the file extension")
            return
        }

        if(createTemplate()){
            close()
        }
    }

    protected abstract fun getTemplateFile(): File

    /**
     * Renamed on the JVM because the property's default getter, getTemplateFile, would clash with
     * the abstract function above.
     */
    @get:JvmName("templateFile_")
    protected val templateFile: File get() = getTemplateFile()
    
    abstract fun createTemplate(): Boolean

    override fun onFileSelected(folder: File): Boolean {
        pathView.text=folder.path
        return true
    }

    final override fun onClick(view: View) {
        val dialog=FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }

    companion object
    {
        private const val serialVersionUID:Long = 0L
    }

    init {
        // The layout is set first so the findViewById calls below find views inside it.
        setContent(R.layout.template_dialog)
        setPositiveButtonText("Save")

        nameView=findViewById(R.id.name)
        pathView=findViewById(R.id.path)

        val manager:FileManager = appContext.getService(FileManager::class.java)
        pathView.text=manager.CurrentFile.path

        findViewById<ImageButton>(R.id.path_selecter).setOnClickListener(this)
    }
}

// The start folder, as the template dialogs name FileManager's currentFile
val FileManager.CurrentFile: File
    get() = currentFile
