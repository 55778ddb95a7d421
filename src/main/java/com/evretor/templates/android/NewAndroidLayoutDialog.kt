/*
 * Asks for a layout name and folder and writes name.xml there through
 * AndroidProjectGenerator.writeLayoutFile. It then passes the new file's URI to
 * appContext.findReceiver with ACTION_VIEW before closing. The folder starts as the FileManager's
 * current folder and can be replaced through a FileDialog picker. A picked folder outside res is
 * taken only after the user confirms.
 */
package com.evretor.templates.android

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.setTitle
import com.evretor.templates.CurrentFile
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.Dialog
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import java.io.File
import java.io.IOException
import unnamed.AndroidProjectGenerator

class NewAndroidLayoutDialog(appContext: AppContext): Dialog(appContext), View.OnClickListener, FileDialog.OnFileSelectedListener {

    private val nameView:EditText
    private val pathView:TextView
    
    override fun onClick(view: View) {
        val dialog=FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }
    
    override fun onFileSelected(folder: File): Boolean {
        
        // Any path containing /res passes at once. Other folders are applied only from the
        // confirmation callback, so without confirmation the previous path remains.
        if(!folder.path.matches(Regex(".*/res.*"))){
        
            val confirmationDialog=ConfirmationDialog(appContext)
            confirmationDialog.setMessage("Layout files are usually put inside a res folder.\nAre you sure you want to continue.")
            confirmationDialog.setOnConfirmedListener {
                pathView.text=folder.path
            }
            confirmationDialog.setPositiveButtonText("Yes")
            confirmationDialog.open()
            
        }else{
            pathView.text=folder.path
        }
        
        // True is returned even while the confirmation is still pending and the path has not yet
        // changed.
        return true
    }
    
    override fun onPositiveButtonClicked() {
        val name:String=nameView.text.toString()
        
        if(name.isEmpty()){
            Toast.makeText(context,"Name is empty",Toast.LENGTH_LONG).show()
            return
        }
        
        // The path comes from a non-editable TextView, set either by init or by onFileSelected.
        val path:String=pathView.text.toString()
        
        val f=File(path,"$name.xml")
        
        if(f.exists()){
            Toast.makeText(context,"Name already taken",Toast.LENGTH_LONG).show()
            return
        }
        
        // After an IOException the toast shows and the dialog stays open; findReceiver and close
        // run only on success.
        try{
            
            AndroidProjectGenerator.writeLayoutFile(appContext,f)
            
        }catch(exp:IOException){
            Toast.makeText(context,"An error occured while creating the template",Toast.LENGTH_LONG).show()
            return
        }
        
        appContext.findReceiver(Intent.ACTION_VIEW, Uri.fromFile(f))
        
        close()
    }
    
    companion object {
        private const val serialVersionUID:Long = 0
    }

    init{
        setPositiveButtonText("Save")
        setTitle("New Layout")
        setContent(R.layout.newlayoutdialog)
        // Views are looked up after setContent, so they come from the newlayoutdialog layout.
        nameView=findViewById(R.id.name)
        pathView=findViewById(R.id.path)
        val manager:FileManager = appContext.getService(FileManager::class.java)
        pathView.text=manager.CurrentFile.path
        findViewById<ImageButton>(R.id.path_selecter).setOnClickListener(this)
    }
}
