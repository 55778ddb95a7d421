/*
 * Collects the settings for a new Android project and hands them to
 * AndroidProjectGenerator.generateProject. The project goes into a folder named after the project
 * inside the chosen path. On success the dialog passes the expected main activity source file to
 * appContext.findReceiver with ACTION_VIEW and closes. A false result or any exception shows a
 * toast and keeps the dialog open. The path field is editable and can also be filled from a
 * FileDialog picker.
 */
package com.evretor.templates.android

import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.ui.setTitle
import com.evretor.templates.CurrentFile
import com.evretor.app.ui.Dialog
import com.evretor.editor.java.R
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import java.io.File
import unnamed.AndroidProjectGenerator

class NewAndroidProjectDialog(appContext: AppContext): Dialog(appContext,), View.OnClickListener, FileDialog.OnFileSelectedListener {

    private val projectNameView:EditText
    private val appNameView:EditText
    private val packageView:EditText
    private val activityNameView:EditText
    private val layoutNameView:EditText
    private val targetSdkView:EditText
    private val minSdkView:EditText
    /**
     * Unlike the other template dialogs, the path is an EditText, so it can be typed as well as
     * picked.
     */
    private val pathView:EditText

    override fun onClick(view: View) {
        val dialog=FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }
    
    override fun onFileSelected(file: File): Boolean {
        pathView.setText(file.path)
        return true
    }
    
    override fun onPositiveButtonClicked() {
        
        val path=pathView.text.toString()
        val projectName=projectNameView.text.toString()
        val appName=appNameView.text.toString()
        val pckg=packageView.text.toString()
        val activityName=activityNameView.text.toString()
        val layoutName=layoutNameView.text.toString()
        val targetSdk=targetSdkView.text.toString()
        val mindSdk=minSdkView.text.toString()

        // The project name becomes a folder name below, so a space is refused before anything is
        // created.
        if(projectName.contains(" ")){
            Toast.makeText(context,"Project name can't have spaces",Toast.LENGTH_LONG).show()
            return
        }

        val file=File(path,projectName)

        // An existing folder of that name stops here, before the generator runs.
        if(file.exists()){
            Toast.makeText(context,"Project name already taken",Toast.LENGTH_LONG).show()
            return
        }

        try{

            if(AndroidProjectGenerator.generateProject(appContext,appName,pckg,activityName,layoutName,targetSdk,mindSdk,file)){
                Toast.makeText(context,"Project created",Toast.LENGTH_LONG).show()

                // Rebuilt from the inputs: package com.foo with activity Main gives
                // <project>/src/com/foo/Main.java.
                val activityfile=File(file,"src/"+pckg.replace('.','/')+"/"+activityName+".java")
                appContext.findReceiver(Intent.ACTION_VIEW,activityfile)

                close()
            }else{
                Toast.makeText(context,"Error couldn't create project",Toast.LENGTH_LONG).show()
            }

        }catch(e:Exception){
            // Any exception, not only IOException, is logged with its stack trace, and the dialog
            // stays open.
            Log.e(TAG,"Error while creating the project")

            e.printStackTrace()

            Toast.makeText(context,"An error occured while creating the project",Toast.LENGTH_LONG).show()
        }
    }
    companion object {
        private const val serialVersionUID:Long= 0
    }
    init{
        setTitle("New Android Project")
        setContent(R.layout.newandroidprojectdialog)

        projectNameView=findViewById(R.id.project_name)
        appNameView=findViewById(R.id.app_name)
        packageView=findViewById(R.id.project_package)
        activityNameView=findViewById(R.id.project_activity_name)
        layoutNameView=findViewById(R.id.project_layout_name)
        targetSdkView=findViewById(R.id.project_target_sdk)
        minSdkView=findViewById(R.id.project_min_sdk)
        pathView=findViewById(R.id.project_path)

        val manager:FileManager = appContext.getService(FileManager::class.java)
        pathView.setText(manager.CurrentFile.path)
        findViewById<ImageButton>(R.id.path_selecter).setOnClickListener(this)

        setPositiveButtonText("Save")
        targetSdkView.setText(Build.VERSION.SDK_INT.toString())
         
        // The min SDK defaults to 16, or to the device level when that is lower, so it never
        // exceeds the target default. A device at 30 gives target 30 and min 16; one at 14 gives
        // 14 for both.
        minSdkView.setText((if(Build.VERSION.SDK_INT>=16)16 else Build.VERSION.SDK_INT).toString())
        
    }
}
