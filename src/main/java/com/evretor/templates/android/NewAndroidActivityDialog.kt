/*
 * Collects a name, label, package and folder for a new activity. AndroidProjectGenerator then
 * registers it in the manifest with the target .java file, and that file is passed to
 * appContext.findReceiver with ACTION_VIEW. The folder comes from the FileManager's current folder
 * or from a FileDialog picker. A picked folder also fills the package through packageFromFolder
 * when one can be derived. Save checks the fields in order and stops at the first failure with a
 * toast, leaving the dialog open.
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
import com.evretor.app.ui.Dialog
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import java.io.File
import java.io.IOException
import unnamed.AndroidProjectGenerator
import unnamed.ToastUtils

class NewAndroidActivityDialog(appContext: AppContext):
    Dialog(appContext),View.OnClickListener,FileDialog.OnFileSelectedListener {
    
    private val nameView:EditText
    private val labelView:EditText
    private val packageView:EditText
    private val pathView:TextView
    
    override fun onClick(view: View) {
        val dialog=FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }
    
    override fun onFileSelected(folder: File): Boolean {
        
        // The regex must match the whole path, so any path containing /src passes, including
        // folders deeper in the tree.
        if(!folder.path.matches(Regex(".*/src.*"))){
            ToastUtils.showToast(context,"Activities can only be created inside a src folder")
            return false
        }
        
        pathView.text=folder.path
        val pckg=packageFromFolder(folder)
        // An empty result keeps whatever package the user already typed.
        if(pckg.isNotEmpty()){
            packageView.setText(pckg)
        }
        return true
    }
    
    override fun onPositiveButtonClicked() {
        
        val name=nameView.text.toString()

        if(name.isEmpty()){
            Toast.makeText(context,"Enter a name",Toast.LENGTH_LONG).show()
            return
        }
        
        val pckg=packageView.text.toString()
        
        if(pckg.isEmpty()){
            Toast.makeText(context,"Enter a package",Toast.LENGTH_LONG).show()
            return
        }
        
        val label=labelView.text.toString()
        
        if(label.isEmpty()){
            Toast.makeText(context,"Enter a label",Toast.LENGTH_LONG).show()
            return
        }
        
        var path=pathView.text.toString()

        if(path.isEmpty()){
            Toast.makeText(context,"Select a path",Toast.LENGTH_LONG).show()
            return
        }
        
        // Checked again because init fills the path from the current folder without this test.
        if(!path.matches(Regex(".*/src.*"))){
            Toast.makeText(context,"Activities can only be created inside a src folder",Toast.LENGTH_LONG).show()
            return
        }
        
        // A bare src folder gets the package folders appended
        if(path.matches(Regex(".*src"))){
            // For example /p/src with package com.foo becomes /p/src/com/foo, so the file lands at
            // /p/src/com/foo/Name.java.
            path+="/"+pckg.replace('.','/')
        }
        
        val file=File(path,"$name.java")
        
        if(file.exists()){
            Toast.makeText(context,"Name already taken",Toast.LENGTH_LONG).show()
            return
        }
        
        // On an IOException the dialog stays open, and findReceiver and close are skipped.
        try{
            AndroidProjectGenerator.addActivityToManifest(appContext,pckg,name,label,file)
        }catch(exp:IOException){
            Toast.makeText(context,"An error occured while creating the template",Toast.LENGTH_LONG).show()
            return
        }
        
        
        appContext.findReceiver(Intent.ACTION_VIEW,Uri.fromFile(file))

        close()
    }
    
    companion object {
        private const val serialVersionUID: Long = 0
        
        /**
         * Drops everything up to the first /src/, plus one optional folder followed by java, then
         * turns slashes into dots. Both /p/src/com/foo and /p/src/main/java/com/foo give com.foo.
         * A path with no src/ in it, such as one ending in a bare src, yields an empty string.
         */
        private fun packageFromFolder(file:File):String{
            
            val path=file.path
            
            val srcIndex=path.indexOf("src/")
            
            return if(srcIndex!=-1){
                path.replaceFirst("^.*?/src/([^/]*/java(/|$))?".toRegex(),"").replace('/','.')
            }else{
                ""
            }
        }
    }
    
    init{
        setPositiveButtonText("Save")
        setTitle("New Activity")
        setContent(R.layout.newactivitydialog)
        
        nameView=findViewById(R.id.name)
        labelView=findViewById(R.id.label)

        val manager:FileManager = appContext.getService(FileManager::class.java)
        packageView=findViewById(R.id.activity_package)
        packageView.setText(packageFromFolder(manager.CurrentFile))

        pathView=findViewById(R.id.path)
        pathView.text=manager.CurrentFile.path

        findViewById<ImageButton>(R.id.path_selecter).setOnClickListener(this)
    }
}
